package us.zalnonix.promoters.ui

import android.os.SystemClock
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.location.LocationService
import us.zalnonix.promoters.nav.NavLog
import us.zalnonix.promoters.nav.Navigator
import us.zalnonix.promoters.net.Voice
import us.zalnonix.promoters.rules.Rules
import us.zalnonix.promoters.ui.MainActivity.Cand

/**
 * Expects a non-empty stops list; the first entry is the target. If gen no longer matches navGen,
 * the result is dropped.
 */
internal suspend fun MainActivity.navigateToStops(
    gen: Int,
    me: Rules.Fix,
    stops: List<Cand>,
    force: Boolean,
) {
    // Any exception from the fetch becomes a failure, and its message is shown as the reason.
    val result = runCatching {
        withContext(Dispatchers.IO) { requestRoute(this@navigateToStops, me, stops) }
    }
    if (gen != navGen) return   // a newer navigation started while we fetched
    routing = false
    val route = result.getOrNull()
    if (route != null) {
        // Clearing this re-arms the one-time failure log and toast.
        routeFailedAt = 0L
        val log = "route to stop ${stops[0].stop}: " +
            (route.legs.firstOrNull()?.maneuvers?.firstOrNull()?.instruction ?: "")
        NavLog.log(
            "route", log, LocationService.latest.value, null, null, stopRank = stops[0].stop,
            extra = mapOf("legs" to route.legs.size, "miles" to route.distance_mi,
                "maneuvers" to route.legs.sumOf { it.maneuvers.size },
                "shape" to route.legs.map { it.shape },
                "why" to (if (force) "forced" else "start"))
        )
        // A new route restarts maneuver announcements, so drop the per-maneuver spoken markers.
        lastManKey = ""; offRouteLogged = false; lastSaid.keys.removeIf { it.startsWith("man=") }
        // Reset the progress baseline only when the target stop changes.
        val key = stops.firstOrNull()?.let { stopKey(it) }
        if (navForKey != key) { navForKey = key; legStartFt = -1.0 }
        // Build the navigator off the main thread.
        navigator = withContext(Dispatchers.Default) { toNavigator(route) }
        navFollow = true; rerouting = false; navWasOn = true
        routeZeroStreak = 0; routeHeals = 0; routeLastZero = false

        // Best-effort prewarm of the approach; failures are ignored.
        runCatching { prewarmApproach() }

        // Turn-around prompt only outside pickup mode.
        val turnAround = if (!pickupMode && backtrack(route)) "Turn around first. " else ""
        navigator?.let { nv ->
            val first = stops[0]
            // Prefetch the arrival and intro clips plus every maneuver phrase.
            val intro = turnAround + ("Heading to ${where(first)}, ${"%.0f".format(route.distance_mi)} miles." +
                (if (first.signs > 1) " ${first.signs} signs along it." else ""))
            // Multi-sign stops get spacing guidance instead of the long-press placement prompt.
            val arrive = if (first.signs > 1) "${first.name}. ${first.signs} signs along the next " +
                "${"%.1f".format(first.lengthMi)} miles. Space them out." else
                "You've reached ${where(first)}. Long-press the exact spot to place."
            Voice.prefetch(this, app.api, listOf(arrive, intro) + nv.phrases())
        }
        b.nav.visibility = View.VISIBLE; setDriving(true)
        navigator?.let { drawRoute(it) }
        val target = stops[0]
        val tk = stopKey(target)
        // Announce only when the target changes, so a forced reroute to the same stop stays
        // silent.
        if (tk != navTargetKey) {
            navTargetKey = tk
            // Don't announce a stop that has already been reached.
            if (arrivedKey != tk) sayWhenReady(
                turnAround + ("Heading to ${where(target)}, ${"%.0f".format(route.distance_mi)} miles." +
                    (if (target.signs > 1) " ${target.signs} signs along it." else ""))
            )
        }
        // Render an initial turn/distance card now instead of waiting for the next fix.
        navTick(me)
    } else {
        // No route: a quiet status line and the yellow line, no speech. Only the first
        // failure is logged and toasted.
        val firstFailure = routeFailedAt == 0L
        // Stamped on every failure, so only the first failure after a success counts as first.
        routeFailedAt = SystemClock.elapsedRealtime()
        // A null route without an exception is reported as no signal.
        val why = result.exceptionOrNull()?.message ?: "no signal"
        if (firstFailure) NavLog.log("route_failed", "route request failed: $why",
            me, null, null, stopRank = stops[0].stop)
        if (firstFailure) toast("Couldn't get a route ($why) — follow the yellow line; turns come back with service.")
        refreshRoadBar()
        // Display-only straight-line distance to the target stop.
        val t = stops[0]
        val distFt = Rules.haversineFt(me.lat, me.lon, t.lat, t.lon)
        b.nav.visibility = View.VISIBLE
        b.navArrow.text = "\uD83D\uDCF6"
        b.navDist.text = Navigator.fmtFt(distFt)
        b.navText.text = "No signal — follow the yellow line to stop ${stopNo(t, roadStop)} · ${t.name}"
        b.navSub.visibility = View.GONE
        drawRoad()
        // Retry quietly after a short delay.
        if (navWasOn && (roadEndless || roadPlanned)) {
            delay(5_000)
            // State may change during the wait; an existing navigator or a request already
            // underway cancels the retry.
            if (navigator == null && !routing) startNavigation()
        }
    }
}
