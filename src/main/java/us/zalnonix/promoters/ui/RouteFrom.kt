package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.Api
import us.zalnonix.promoters.rules.Rules
import us.zalnonix.promoters.ui.MainActivity.Cand

// Routes from my position through the stops in order; each stop is labelled with its
// stop number (counted from roadStop) and, if known, its business.
private suspend fun MainActivity.routeFrom(me: Rules.Fix, stops: List<Cand>): Api.RouteOut {
    val pts = buildList<Triple<Double, Double, String?>> {
        // The first point is my own position and has no label, so stop labels begin with the
        // second point.
        add(Triple(me.lat, me.lon, null))
        stops.forEachIndexed { i, c ->
            val n = stopNo(c, roadStop + i)
            val biz = if (c.business.isNotBlank()) ", the ${c.business}," else ""
            add(Triple(c.roadLat, c.roadLon, "Stop $n$biz"))
        }
    }
    return app.api.route(pts, movingHeading(me))
}
