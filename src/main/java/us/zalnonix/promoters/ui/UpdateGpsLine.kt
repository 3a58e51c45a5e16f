/*
 * Shows GPS status from the fix, issue text and shift flag, and forwards any fix to updateTruck.
 */
package us.zalnonix.promoters.ui

import kotlin.math.roundToInt
import us.zalnonix.promoters.location.LocationService
import us.zalnonix.promoters.rules.Rules

internal suspend fun MainActivity.updateGpsLine(p: Triple<Rules.Fix?, String?, Boolean>) {
    val (fix, gpsIssue, onShift) = p
    // The first match wins: off-shift cases come before the issue, which shows only when there is
    // no fix.
    b.gps.text = when {
        // Off-shift but vehicle tracking is on: say so.
        !onShift && LocationService.assetTracking.value ->
            "Vehicle tracking (no shift)"
        // A null accuracy shows as ±0 ft.
        !onShift && fix != null -> "GPS ±${((fix.accuracyM ?: 0f) * Rules.FT_PER_M).roundToInt()} ft · no shift"
        !onShift -> "GPS off (no shift)"
        gpsIssue != null && fix == null -> gpsIssue
        fix == null -> "GPS searching…"
        else -> "GPS ±${((fix.accuracyM ?: 0f) * Rules.FT_PER_M).roundToInt()} ft"
    }
    fix?.let { updateTruck(it) }
}
