package us.zalnonix.promoters.ui

import com.google.android.material.snackbar.Snackbar
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.rules.Rules
import us.zalnonix.promoters.ui.MainActivity.Cand
import us.zalnonix.promoters.ui.MainActivity.Paydirt

/**
 * Refills the road queue: asks for new spots within 8 mi, then within 15 mi if that
 * was not enough, appends them to the stops still queued and starts navigation when
 * nothing was queued before.
 */
internal suspend fun MainActivity.refillRoad(
    remaining: List<Cand>,
    rescore: Boolean,
    reason: String,
    me: Rules.Fix,
    left: Int?,
) {
    // The queue's last stop, or null when nothing is queued; it is passed with each fetch.
    val lastPt = remaining.lastOrNull()
    var got: List<Cand> = emptyList()
    // one try, then a wider retry
    for (r in listOf(8.0, 15.0)) {
        // when rescoring, avoid every sign placed so far; otherwise avoid the stops still queued
        val pool = if (rescore) standingSigns().map { it.lat to it.lon } else remaining.map { it.lat to it.lon }
        // A thrown fetch adds no spots and keeps those already found, so the wider radius is
        // still tried.
        val out = runCatching {
            withContext(Dispatchers.IO) {
                fetchBestSpots(me, r, pool, remaining, left, lastPt)
            }
        }.getOrNull() ?: continue
        got = out.spots.map { s ->
            Cand(
                s.lat, s.lon, s.name, s.pts, s.clean, s.pollution_pct, s.signs,
                s.length_mi, s.end_lat ?: s.lat, s.end_lon ?: s.lon, s.drive_min,
                s.spots.map { p -> Paydirt(p.lat, p.lon, p.pts) },
            )
        }
        // Holds the last response received, so the floor check below reflects the widest radius
        // reached.
        lastRefill = out
        if (got.size >= ROAD_LENGTH - remaining.size) break   // filled to full queue depth
    }
    // Cleared before the early return, so it is reset on every path out.
    refilling = false
    if (got.isEmpty()) {
        // with nothing left queued and nothing found, the road is done
        if (remaining.isEmpty()) {
            toast(
                if (app.prefs.isStarEnabled)
                    "No more golden-path spots within 15 miles — drive on and tap ★ again."
                else "That's every planned spot in this zone."
            )
            roadEndless = false   // nothing more to chase
        }
        return
    }
    // tell the user when the refill had to settle for spots below the usual floor
    lastRefill?.let { lr ->
        if (lr.min_pts < lr.floor_pts) {
            Snackbar.make(
                b.root,
                "Nothing ${Money.tidy(lr.floor_pts)}+ within 15 mi — added ${Money.tidy(lr.min_pts)}+ spots. A better area may be worth the drive.",
                6_000,
            ).show()
        }
    }
    val currentStop = remaining.firstOrNull()   // remaining[0] is the current stop
    // New spots go after the queued ones, so index 0 stays the current stop and roadStop 0 still
    // points at it.
    road = remaining + got
    roadStop = 0
    // a fresh tour starts its stop timer now
    if (currentStop == null) stopStartedAt = Instant.now()
    saveRoad()
    drawRoad()
    Snackbar.make(
        b.root, "🟡 $reason — ${got.size} new stop${if (got.size == 1) "" else "s"} queued. Next: ${road[0].label} · ${Money.usd(road[0].pts)}",
        4_000,
    ).show()
    // no stop was queued before: navigate the new road
    if ((navigator != null || navResting || navWasOn) && currentStop == null) {
        navigator = null
        startNavigation(true)
    }
}
