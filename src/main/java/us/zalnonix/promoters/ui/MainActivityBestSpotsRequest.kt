package us.zalnonix.promoters.ui

import org.maplibre.android.geometry.LatLngBounds
import us.zalnonix.promoters.net.Api
import us.zalnonix.promoters.rules.Rules

/** Asks the office for the best sign spots inside the given map bounds, near the current fix if known. */
suspend fun MainActivity.bestSpotsRequest(
    bounds: LatLngBounds, me: Rules.Fix?, anchor: Boolean
): Api.BestSpotsOut = app.api.bestSpots(
    app.prefs.currentShowId, app.prefs.currentShiftId,
    bounds.latitudeSouth, bounds.longitudeWest, bounds.latitudeNorth, bounds.longitudeEast,
    me?.lat, me?.lon, signsLeftForRoad(0), anchor
)
