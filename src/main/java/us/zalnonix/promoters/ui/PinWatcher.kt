package us.zalnonix.promoters.ui

import us.zalnonix.promoters.location.LocationService
import us.zalnonix.promoters.rules.Jurisdictions
import us.zalnonix.promoters.rules.Rules

/** Watch GPS and keep the pin status honest (updates as you walk toward/away). */
internal suspend fun PlaceSignSheet.watchPin(
    pinLat: Double,
    pinLon: Double,
    t: Rules.Thresholds,
    bypass: Boolean,
    blocked: Boolean,
    pinRec: Jurisdictions.Record?,
    tooFar: Boolean,
    hint: String,
    whereLine: String,
    warn: String,
) {
    // Each fix re-validates the pin and redraws the status; this returns only when the flow ends
    // or the caller is cancelled.
    LocationService.latest.collect(
        PinFixCollector(pinLat, pinLon, t, bypass, this, blocked, pinRec, tooFar, hint, whereLine, warn)
    )
}
