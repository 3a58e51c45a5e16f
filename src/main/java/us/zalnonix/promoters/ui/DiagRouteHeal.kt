/*
 * Reports one route-line heal attempt as a single diagnostic line.
 */
package us.zalnonix.promoters.ui

/** Diag-log one route-line heal attempt. */
internal fun MainActivity.diagRouteHeal(how: String, ok: Boolean, pts: Int, dots: Int?, legIdx: Int, seg: Int) {
    // The heal count is read from routeHeals at call time.
    app.api.diag("route-heal", "$how ok=$ok heal=$routeHeals pts=$pts dots=$dots leg=$legIdx seg=$seg")
}
