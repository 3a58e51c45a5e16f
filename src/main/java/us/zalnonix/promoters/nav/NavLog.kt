package us.zalnonix.promoters.nav

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.time.Instant
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import us.zalnonix.promoters.net.Api
import us.zalnonix.promoters.rules.Rules

/**
 * Turn-by-turn navigation telemetry. Every event — our coordinates, the
 * navigator state, the current maneuver and roads, any extra fields — is
 * appended to a small JSONL file on disk, then shipped to the server in
 * batches.
 *
 * Single background writer; flush on non-"tick" events (at most every 5 s)
 * and every 15 s.
 */
object NavLog {
    private var file: File? = null
    private var api: Api? = null
    private var ids: (() -> Pair<String, Int>?)? = null
    /**
     * One thread orders every append before or after each flush rewrite, so a line queued
     * mid-flush is never overwritten.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var pending = 0
    private var lastFlush = 0L

    fun init(ctx: Context, api: Api, ids: () -> Pair<String, Int>?) {
        file = File(ctx.filesDir, "navlog.jsonl")
        this.api = api
        this.ids = ids
        // Periodic flush every 15 s
        main.postDelayed(object : Runnable {
            override fun run() { flush(); main.postDelayed(this, 15_000) }
        }, 15_000)
    }

    /** Append one event of the given [kind]; "tick" events do not trigger a flush. */
    fun log(
        kind: String,
        text: String = "",
        fix: Rules.Fix? = null,
        st: Navigator.State? = null,
        nav: Navigator? = null,
        phase: String = "",
        stopRank: Int = 0,
        extra: Map<String, Any?> = emptyMap(),
    ) {
        val o = JSONObject()
        o.put("ts", Instant.now().toString())
        o.put("kind", kind)
        if (text.isNotEmpty()) o.put("text", text)
        if (phase.isNotEmpty()) o.put("phase", phase)
        fix?.let {
            o.put("lat", it.lat); o.put("lon", it.lon)
            it.speedMps?.let { s -> o.put("speed_mps", s) }
            it.bearingDeg?.let { b -> o.put("heading", b) }
            it.accuracyM?.let { a -> o.put("accuracy_m", a) }
            // Clamped at zero so a fix stamped slightly ahead of the device clock never reports a
            // negative age.
            o.put("fix_age_ms", (System.currentTimeMillis() - it.ts.toEpochMilli()).coerceAtLeast(0))
        }
        st?.let { s ->
            o.put("leg_index", s.legIndex)
            o.put("maneuver_index", s.maneuverIndex)
            o.put("dist_man_ft", s.distToManeuverFt)
            o.put("dist_stop_ft", s.distToStopFt)
            o.put("off_route_ft", s.offRouteFt)
            val leg = nav?.legs?.getOrNull(s.legIndex)
            val m = leg?.maneuvers?.getOrNull(s.maneuverIndex)
            if (m != null && leg != null) {
                o.put("instruction", m.instruction)
                o.put("man_type", m.type)
                // Where the maneuver begins
                val p = leg.points.getOrNull(m.begin.coerceIn(0, leg.points.size - 1))
                if (p != null) { o.put("man_lat", p[0]); o.put("man_lon", p[1]) }
                // A failing road lookup drops only the road fields, not the whole event.
                runCatching { nav?.roads(s.legIndex, s.maneuverIndex) }.getOrNull()?.let { (on, next) ->
                    if (on.isNotBlank()) o.put("road_on", on)
                    if (next.isNotBlank()) o.put("road_next", next)
                }
            }
        }
        if (stopRank > 0) o.put("stop_rank", stopRank)
        // Null extras are left out; an extra key overwrites any field of the same name set above.
        extra.forEach { (k, v) -> if (v != null) o.put(k, v) }

        // Before init the event is built and then discarded.
        val f = file ?: return
        io.execute {
            try { f.appendText(o.toString() + "\n"); pending++ } catch (_: Throwable) {}
        }
        // Non-"tick" events flush at most every 5 s; "tick" lines batch up.
        if (kind != "tick" && System.currentTimeMillis() - lastFlush > 5_000) flush()
    }

    /** Ship up to 400 buffered lines to the server and drop them from the file on success.
     *  Runs on the writer thread. */
    fun flush() {
        val f = file ?: return
        val a = api ?: return
        // Until ids yields a shift and job, nothing is sent and lines keep piling up on disk.
        val (shift, job) = ids?.invoke() ?: return
        // Set before the upload runs, so even a failed upload holds off event-driven flushes for 5
        // s.
        lastFlush = System.currentTimeMillis()
        io.execute {
            try {
                if (!f.exists() || f.length() == 0L) return@execute
                val lines = f.readLines().filter { it.isNotBlank() }
                if (lines.isEmpty()) return@execute
                val batch = lines.take(400)
                val arr = JSONArray()
                // Unparseable lines are skipped here but still dropped from the file on success.
                for (l in batch) try { arr.put(JSONObject(l)) } catch (_: Throwable) {}
                val ok = a.navLog(shift, job, arr)
                if (ok) {
                    // Keep only lines we didn't ship (if more than the batch)
                    val rest = lines.drop(batch.size)
                    // With 450 lines, 50 remain for the next flush.
                    f.writeText(if (rest.isEmpty()) "" else rest.joinToString("\n") + "\n")
                    pending = rest.size
                }
            } catch (_: Throwable) {}
        }
    }
}
