package us.zalnonix.promoters.ui

import us.zalnonix.promoters.nav.Navigator
import us.zalnonix.promoters.net.Api

/** A server route body as the local [Navigator] needs it. */
suspend fun toNavigator(out: Api.RouteOut): Navigator =
        Navigator(out.legs.map { leg ->
            Navigator.Leg(
                Navigator.decode(leg.shape),
                leg.maneuvers.map { Navigator.Maneuver(
                    it.instruction, it.verbal_pre, it.verbal_post, it.type,
                    it.length_mi, it.begin, it.end, it.street) },
                leg.distance_mi, leg.time_s,
                leg.limits.map { intArrayOf(it.b, it.e, it.mph ?: -1) },
            )
        })
