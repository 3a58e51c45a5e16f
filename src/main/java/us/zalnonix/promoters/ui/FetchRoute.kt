package us.zalnonix.promoters.ui

import kotlin.Triple
import us.zalnonix.promoters.net.Api
import us.zalnonix.promoters.rules.Rules

/** Requests a road route from the current fix through the given stops, in order,
 *  labelling each stop with its number and, if known, its business name. */
internal suspend fun MainActivity.fetchRoute(
    fix: Rules.Fix, stops: List<MainActivity.Cand>,
): Api.RouteOut {
    // The unlabelled fix is point 0; stop i is numbered from roadStop + i, so roadStop 3 gives the
    // second stop 4.
    val pts = listOf(Triple(fix.lat, fix.lon, null as String?)) +
        stops.mapIndexed { i, c ->
            Triple(c.roadLat, c.roadLon,
                "Stop ${stopNo(c, roadStop + i)}${if (c.business.isNotBlank()) ", the ${c.business}," else ""}")
        }
    // heading = current moving bearing
    return app.api.route(pts, movingHeading(fix))
}
