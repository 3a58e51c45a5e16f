package us.zalnonix.promoters.ui

import us.zalnonix.promoters.location.LocationService
import us.zalnonix.promoters.rules.Jurisdictions

internal suspend fun MainActivity.onJurisdictionChanged(j: Jurisdictions) {
    // Reset the throttle so the current fix is rechecked at once.
    lastPlaceCheck = 0L
    // With no fix yet, nothing is rechecked here.
    LocationService.latest.value?.let { updatePlace(it) }
}
