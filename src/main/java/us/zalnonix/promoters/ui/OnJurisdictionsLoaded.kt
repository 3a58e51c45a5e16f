/*
 * Rechecks the latest location fix against newly loaded jurisdiction records.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.rules.Jurisdictions
import us.zalnonix.promoters.location.LocationService

internal suspend fun MainActivity.onJurisdictionsLoaded(records: Map<String, Jurisdictions.Record>) {
    lastCityId = null
    lastPlaceCheck = 0L
    // Does nothing until a fix has arrived.
    LocationService.latest.value?.let { updatePlace(it) }
}
