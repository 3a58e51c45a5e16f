/*
 * Marks a sign deleted when it is pulled back from a stop card, writing a deleted event before the
 * status change and queueing a sync. If that stop is before the current road stop, the road
 * rewinds to it.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.data.SignEventRow
import us.zalnonix.promoters.data.SignRow
import us.zalnonix.promoters.location.LocationService
import us.zalnonix.promoters.rules.Rules
import us.zalnonix.promoters.sync.SyncScheduler

internal suspend fun MainActivity.pullBackStop(sign: SignRow, now: String, fix: Rules.Fix?, i: Int, c: MainActivity.Cand) {
        val dao = app.db.dao()
        dao.insertEvent(
            SignEventRow(
                id = java.util.UUID.randomUUID().toString(),
                signId = sign.id, kind = "deleted",
                shiftId = app.prefs.currentShiftId,
                ts = now,
                fixLat = fix?.lat ?: 0.0, fixLon = fix?.lon ?: 0.0,
                fixAccuracyM = fix?.accuracyM, fixTs = fix?.ts?.toString() ?: now,
                fixIsMock = fix?.isMock == true,
                note = "pulled back from the stop card",
            ),
        )
        dao.setSignStatus(sign.id, "deleted")
        SyncScheduler.soon(this)
        // Only an earlier stop reopens: with roadStop 5, pulling back stop 3 rewinds to 3, while
        // stop 7 leaves the road as is.
        if (i < roadStop) {
            roadStop = i
            stopStartedAt = java.time.Instant.now()
            arrivedKey = null; restingAtKey = null
            saveRoad(); drawRoad(); refreshRoadBar()
            clearPlacementView()
            // Navigation restarts only while location runs and has a fix.
            if (LocationService.running.value && LocationService.latest.value != null) {
                navigator = null
                startNavigation(keepRoute = true)
            }
        }
        toast("Stop ${stopNo(c, i)} is open again.")
    }
