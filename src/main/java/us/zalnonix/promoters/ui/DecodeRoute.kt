/*
 * Turns an API route response into a Navigator: each leg's encoded shape is decoded, its maneuvers
 * are copied, and each limit becomes an int array of begin, end and mph.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.nav.Navigator
import us.zalnonix.promoters.net.Api

// Builds a Navigator from the server's route legs; a missing speed limit becomes -1.
internal suspend fun decodeRoute(out: Api.RouteOut): Navigator = Navigator(
    out.legs.map { l ->
        Navigator.Leg(
            Navigator.decode(l.shape),
            l.maneuvers.map {
                // Fields are passed by position, so their order must match the Maneuver
                // constructor.
                Navigator.Maneuver(
                    it.instruction, it.verbal_pre, it.verbal_post, it.type,
                    it.length_mi, it.begin, it.end, it.street,
                )
            },
            l.distance_mi, l.time_s,
            l.limits.map { intArrayOf(it.b, it.e, it.mph ?: -1) },
        )
    }
)
