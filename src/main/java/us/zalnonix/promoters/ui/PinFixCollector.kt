/*
 * Checks each incoming location fix against the dropped pin with Rules.validate and rewrites the
 * sheet's distance text and confirm button on every emission. All other inputs are fixed at
 * construction, so only the fix changes between updates. Bypass swaps the validation message for a
 * test-mode label and suppresses the direction warning.
 */
package us.zalnonix.promoters.ui

import kotlinx.coroutines.flow.FlowCollector
import us.zalnonix.promoters.rules.Jurisdictions
import us.zalnonix.promoters.rules.Rules

internal class PinFixCollector(
    private val pinLat: Double,
    private val pinLon: Double,
    private val t: Rules.Thresholds,
    private val bypass: Boolean,
    private val sheet: PlaceSignSheet,
    private val blocked: Boolean,
    private val pinRec: Jurisdictions.Record?,
    private val tooFar: Boolean,
    private val hint: String,
    private val whereLine: String,
    private val warn: String,
) : FlowCollector<Rules.Fix?> {

    override suspend fun emit(fix: Rules.Fix?) {
        val v = Rules.validate(fix, pinLat, pinLon, thresholds = t)
        val msg = if (bypass) "TEST MODE" + (v.distanceFt?.let { " · ${Rules.fmtDistance(it)} from you" } ?: "") else v.message
        // When the pin is far from your own fix, say which way it lies so a wrong pin gets re-dropped.
        var sideWarn = ""
        // Only a real fix more than 40 ft away earns the direction hint; a null distance counts as
        // zero, so it never does.
        if (fix != null && !bypass && (v.distanceFt ?: 0.0) > 40) {
            val dN = Math.toRadians(pinLat - fix.lat)
            // Scaling by cos(latitude) shrinks east-west degrees to match north-south ones for a
            // flat local bearing.
            val dE = Math.toRadians(pinLon - fix.lon) * kotlin.math.cos(Math.toRadians(fix.lat))
            val dirs = arrayOf("north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west")
            // Bearing is normalised to 0–360, shifted 22.5 and bucketed by 45: 350° gives 372 / 45
            // = 8, and 8 % 8 = 0, which is north; 100° gives 122 / 45 = 2, which is east.
            val dir = dirs[(((Math.toDegrees(kotlin.math.atan2(dE, dN))) % 360 + 360) % 360 + 22.5).toInt() / 45 % 8]
            sideWarn =
                "\n⚠️ The pin is ${v.distanceFt!!.toInt()} ft $dir of you — across the road? The pin is where the pickup will look. Long-press again right where the sign goes if this is wrong."
        }
        // A blocked city outranks the too-far case, which outranks the validation message.
        val shown = when {
            // No signs allowed in this city — say so.
            blocked -> "⛔ No signs in ${pinRec?.name ?: "this city"} — they are prosecuting. Move outside the city limits."
            tooFar -> "Signs must be within ${t.maxVenueMiles.toInt()} miles of the show."
            else -> msg
        }
        sheet.b.distance.text = (sheet.refusal?.let { "⛔ $it\n" } ?: "") + shown + "\n" + listOf(hint, whereLine).filter { it.isNotBlank() }.joinToString(" · ") + warn + sideWarn
        // A refusal or a too-far venue disables confirm even in bypass.
        sheet.b.confirm.isEnabled = (v.ok || bypass) && !tooFar && sheet.refusal == null
    }
}
