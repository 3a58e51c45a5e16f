package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.Api

/** Route from a stop to the next plan stop. */
internal suspend fun MainActivity.previewRoute(cand: MainActivity.Cand, next: MainActivity.Cand, idx: Int): Api.RouteOut =
    app.api.route(listOf(
        Triple(cand.roadLat, cand.roadLon, null),
        Triple(next.roadLat, next.roadLon, "Stop ${stopNo(next, idx + 1)}")))
