/*
 * Stores a placed sign, its "placed" event and its photos in the local database, then schedules a
 * sync, shows a celebration and closes the sheet. Besides its parameters, it reads the sheet's own
 * state: the note text, overrodeCheck, the single photo or the swept photos, aadt, road, roadClass
 * and lastExplained. Every row is written before SyncScheduler.soon is called.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.data.PhotoRow
import us.zalnonix.promoters.data.SignEventRow
import us.zalnonix.promoters.data.SignRow
import us.zalnonix.promoters.rules.Rules
import us.zalnonix.promoters.sync.SyncScheduler

/** persist placed sign + photos + event locally, then schedule a sync */
suspend fun PlaceSignSheet.placeSign(
    signId: String, type: String, now: String, pinLat: Double, pinLon: Double, densityPop: Int, sc: Map<String, Double>, hotCount: Int, manual: Boolean, spotId: Int, eventId: String, fix: Rules.Fix, photoIds: List<String>, hotInZone: Int
) {
    val dao = app.db.dao()
    // The same note, with the marker appended when overrodeCheck is set, goes into both the sign
    // row and the event row.
    val placedNote = b.note.text.toString() + if (overrodeCheck) " [photo: sign not seen by the phone]" else ""
    dao.upsertSign(
        SignRow(
            signId, app.prefs.currentShowId, type, now, pinLat, pinLon, placedNote,
            spacingFt = Rules.Scoring.spacingRadiusFt(densityPop, sc, hotCount),
            spotId = if (!manual && spotId > 0) spotId else null,
            manual = manual
        )
    )
    // The event's spotId is -1 for a manual placement and null when spotId is 0 or below, while the sign
    // row uses null for both; photoIds becomes e.g. ["a","b"], or [] when empty.
    dao.insertEvent(
        SignEventRow(
            id = eventId, signId = signId, kind = "placed", shiftId = app.prefs.currentShiftId,
            ts = now, fixLat = fix.lat, fixLon = fix.lon, fixAccuracyM = fix.accuracyM,
            fixTs = fix.ts.toString(), fixIsMock = fix.isMock,
            showId = app.prefs.currentShowId, signType = type,
            pinLat = pinLat, pinLon = pinLon,
            aadt = aadt,
            road = road,
            roadClass = roadClass,
            spotId = if (manual) -1 else spotId.takeIf { it > 0 }, note = placedNote,
            photoIdsJson = photoIds.joinToString(",", prefix = "[", postfix = "]", transform = { "\"$it\"" })
        )
    )
    // Swept photos take precedence: each one is copied with the new signId and eventId. The single
    // photo is stored only when the sweep is empty and photoTaken is set.
    if (sweep.isEmpty()) {
        if (photoTaken) dao.insertPhoto(
            PhotoRow(
                id = photo!!.id, signId = signId, eventId = eventId, path = photo!!.file.path
            )
        )
    } else sweep.forEach { ph -> dao.insertPhoto(ph.copy(signId = signId, eventId = eventId)) }
    // Scheduled only after the sign, event and photo rows have been written.
    SyncScheduler.soon(requireContext())

    // Celebrate the placement with the last scoring explanation and a one-line reason.
    lastExplained?.let { ex ->
        // multiplier and base lines, preferring a venue or banner line
        val top = ex.lines
            .filter { it.factor.startsWith("×") || it.factor.endsWith("base") }
            .maxByOrNull { if (it.label == "Venue bonus" || it.label == "Banner") 1 else 0 }
        // Branches are checked in order and the first match wins, so a venue line outranks a
        // hotspot count.
        val why = when {
            // toInt drops any fraction, so the 2.0 default reads "×2".
            ex.lines.any { it.label == "Venue bonus" && it.factor.startsWith("×") } ->
                "venue bonus ×" + (sc["venue_bonus_multiplier"] ?: 2.0).toInt()

            // With the defaults and hotInZone 4, 0.15 × 4 + 1 = 1.60; with 12 it would be 2.80, so
            // the 2.5 cap applies.
            hotInZone > 0 -> "$hotInZone businesses in your zone ×${
                String.format(
                    "%.2f",
                    minOf((sc["hotspot_bonus_per"] ?: 0.15) * hotInZone + 1.0, sc["hotspot_max_factor"] ?: 2.5)
                )
            }"

            (aadt ?: 0).toDouble() >= (sc["busy_aadt"] ?: 5000.0) ->
                "busy road" + if (road.isNotBlank()) " ($road)" else ""

            ex.lines.any { it.label == "Sign pollution" && it.factor.startsWith("×") } ->
                "sign pollution — spread out for full credit"
            roadClass == "motorway" -> "interstate — fast traffic, try the exit ramp"
            // A class like "motorway_link" reaches this branch because it does not equal
            // "motorway"; the 1.5 default reads "×1.5".
            roadClass.endsWith("_link") -> "exit ramp ×${sc["ramp_factor"] ?: 1.5}"
            // The busy-road check above treats a null aadt as 0, so a missing value falls through
            // to this branch.
            aadt == null -> "no traffic data here — busier roads pay more"

            else -> "quiet road — red and orange roads pay more"
        }
        (activity as? MainActivity)?.celebrate(ex.points, why)
    }
    dismiss()
}
