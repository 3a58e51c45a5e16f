/*
 * Builds a GeoJSON MultiLineString Feature of the route still ahead, with one line per leg from
 * legIdx onward.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.nav.Navigator

internal fun routeJson(nav: Navigator, legIdx: Int, fromLat: Double?, fromLon: Double?, seg: Int): String {
    val sb = StringBuilder(65536).append("""{"type":"Feature","geometry":{"type":"MultiLineString","coordinates":[""")
    var first = true
    for ((li, leg) in nav.legs.withIndex()) {
        if (li < legIdx) continue
        if (!first) sb.append(',')
        first = false
        sb.append('[')
        var firstPoint = true
        // On the current leg, the line starts at the given position, then skips points through
        // seg: with seg 2 it resumes at point 3.
        if (li == legIdx && fromLat != null && fromLon != null) {
            sb.append('[').append(fromLon).append(',').append(fromLat).append(']'); firstPoint = false
        }
        val from = if (li == legIdx) seg + 1 else 0
        for (k in from until leg.points.size) {
            val p = leg.points[k]
            if (!firstPoint) sb.append(','); firstPoint = false
            // Points are stored latitude first, and GeoJSON puts longitude first.
            sb.append('[').append(p[1]).append(',').append(p[0]).append(']')
        }
        // A leg with no points left gets a two-position placeholder, because each GeoJSON line
        // needs at least two positions.
        if (firstPoint) sb.append("[0,0],[0,0]")
        sb.append(']')
    }
    return sb.append("]},\"properties\":{}}").toString()
}
