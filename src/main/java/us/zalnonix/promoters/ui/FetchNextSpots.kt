package us.zalnonix.promoters.ui

import kotlin.Pair
import us.zalnonix.promoters.net.Api
import us.zalnonix.promoters.rules.Rules

/** Asks the server for the next best spots around the current fix, avoiding the given points.
 *  `last` (end of the last ranked stop) is passed along as an extra position hint. */
internal suspend fun MainActivity.fetchNextSpots(me: Rules.Fix, radius: Double,
        avoid: List<Pair<Double, Double>>, remaining: List<MainActivity.Cand>, left: Int?, last: MainActivity.Cand?): Api.BestSpotsOut =
    app.api.nextSpots(
        app.prefs.currentShowId, app.prefs.currentShiftId, me.lat, me.lon, radius, avoid,
        ROAD_LENGTH - remaining.size, left,
        last?.let { it.endLat to it.endLon })
