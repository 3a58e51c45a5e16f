package us.zalnonix.promoters.ui

import com.google.android.material.snackbar.Snackbar
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reports that a sign can't be placed at this stop and swaps in the spare spot the office returns, if any. */
suspend fun MainActivity.cantPlaceReport(c: MainActivity.Cand, keys: Array<String>, i: Int) {
    // Any failure ends here with a toast, and the road is left unchanged.
    val out = runCatching { withContext(Dispatchers.IO) { flagSpotRequest(c, keys, i) } }.getOrElse { e ->
        toast("Couldn't reach the office (${e.message ?: "no signal"}) — try again in a moment.")
        return
    }
    // Build the replacement stop from the spare spot.
    val sp = out.replacement
    val repl: MainActivity.Cand? = sp?.let {
        MainActivity.Cand(
            lat = it.lat, lon = it.lon,
            name = it.road.ifBlank { "planned spot" },
            pts = it.pts, start = it.pts, stop = 0,
            1, 0.0, it.lat, it.lon, 0.0,
            bundle = listOf(MainActivity.Paydirt(it.lat, it.lon, it.pts)),
            spotId = sp.id, road_lat = sp.road_lat, road_lon = sp.road_lon,
            rank = sp.rank, sv_pano = sp.sv_pano, stop_place = sp.stop_place, aadt = sp.aadt
        )
    }
    // Drop the reported stop and put the spare before the first stop with a higher stop number.
    val j = road.indexOf(c)
    // If the stop is no longer in road, nothing changes and no message shows.
    if (j >= 0) {
        road = road.take(j) + road.drop(j + 1)
        if (repl != null) {
            // From the reported stop's place on (the stops before it are done), the spare's stop 0
            // goes before the first stop numbered above zero. If there is none, it is appended.
            val insertAt = road.drop(j).indexOfFirst { it.stop > repl.stop }.let { if (it < 0) road.size else j + it }
            road = road.take(insertAt) + listOf(repl) + road.drop(insertAt)
        }
        stopStartedAt = Instant.now()
        saveRoad(); drawRoad()
        val msg = if (repl != null)
            "Reported. Spare swapped in: ${repl.name} · ${Money.usd(repl.pts)} (${out.spares_left} spares left)."
        else "Reported. No spares left in this zone — on to the next stop."
        Snackbar.make(b.root, msg, 5000).show()
        say(msg)
        // Guidance restarts only if it was already running, so it follows the edited road.
        if (navigator != null) { navigator = null; startNavigation(true) }
    }
}
