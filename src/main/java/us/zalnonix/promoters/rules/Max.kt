package us.zalnonix.promoters.rules

/**
 * Rules for "what Max is doing": his schedule, position on the route, the race against
 * him, XP levels and break detection.
 *
 * Pure functions, no Android deps.
 */
object Max {

    // ---- tuning knobs ----
    const val PRIOR_N = 20.0            // pseudo-stops anchoring the moving avg to the prior
    const val IDLE_GAP_S = 45 * 60.0    // 45-min event gap = break candidate
    const val IDLE_MIN_ALLOWED_S = 15 * 60.0
    const val STILL_S = 20 * 60.0       // clock goes still this long = break now

    /** A stop on the route, in run order. legS = drive time to it; shapeIdx = nearest
     *  shape point (-1 if unknown); stopS = editable per-stop time override (null = avg). */
    data class Stop(
        val id: Int,
        val lat: Double,
        val lon: Double,
        val legS: Double,
        val shapeIdx: Int = -1,
        val stopS: Double? = null,
    )

    /** A run as a clock. arrive[n]/leave[n] in run-seconds from depart. */
    data class Schedule(
        val stops: List<Stop>,
        val stopS: Double,
        val arrive: DoubleArray,
        val leave: DoubleArray,
    ) {
        val totalS: Double get() = if (leave.isEmpty()) 0.0 else leave.last()
        val n: Int get() = stops.size
    }

    /** Where Max is at a run-time. at == -1 = driving between stops; finished = cursor
     *  past the last. done = stops fully behind him. (lat,lon,bearing) ride the route. */
    data class Where(
        val at: Int,
        val from: Int,
        val to: Int,
        val f: Double,
        val done: Int,
        val finished: Boolean,
        val lat: Double,
        val lon: Double,
        val bearing: Double,
    )

    /** The race-to-parity answer. stops>0 = you're ahead; <0 = Max's ahead; ~0 = level. */
    data class Race(val stops: Int, val seconds: Double, val maxDone: Int, val maxFinished: Boolean)

    /** Build the clock from stops + per-leg drive seconds (at least 10 s each) + the per-stop time.
     *  If [driveS] is the real total drive time, legs are scaled so the run's drive time
     *  lands on it exactly; a per-stop override always wins over [stopS]. */
    fun schedule(stops: List<Stop>, stopS: Double, driveS: Double? = null): Schedule {
        /**
         * Legs under 10 s count as 10 s here and in the loop, so the scaled drive total equals
         * driveS.
         */
        val estTotal = stops.sumOf { it.legS.coerceAtLeast(10.0) }
        /**
         * Example: legs 5 s and 100 s give est 110. With driveS 220, scale is 2, so arrive[0] = 20
         * and, after a 60-s stop, arrive[1] = 280.
         */
        val scale = if (driveS != null && driveS > 0 && estTotal > 0) driveS / estTotal else 1.0
        val arrive = DoubleArray(stops.size)
        val leave = DoubleArray(stops.size)
        var t = 0.0
        stops.forEachIndexed { i, s ->
            t += s.legS.coerceAtLeast(10.0) * scale
            arrive[i] = t; t += s.stopS ?: stopS; leave[i] = t
        }
        return Schedule(stops, stopS, arrive, leave)
    }

    /** Bayesian-shrunk per-stop burn: found/checked pulled toward the store-type prior,
     *  landing between FOUND and MISSING time. */
    fun guessStopS(found: Int, checked: Int, priorRate: Double, foundS: Double, missingS: Double): Double {
        // With no checks, r equals priorRate. Example: found 3, checked 5, prior 0.5 gives
        // (3+10)/25 = 0.52.
        val r = ((found + priorRate * PRIOR_N) / (checked + PRIOR_N)).coerceIn(0.0, 1.0)
        return r * foundS + (1 - r) * missingS
    }

    /** XP cost of level [level] alone: ceil(first * growth^(level-1)). */
    fun levelCost(level: Int, first: Int = 10, growth: Double = 1.1): Int =
        Math.ceil(first * Math.pow(growth, (level - 1).toDouble()) - 1e-9).toInt()

    /** Level + progress for [xp]: the highest level whose cumulative cost ≤ xp, the leftover,
     *  and the cost of the next level for the bar. */
    fun levelFor(xp: Int, first: Int = 10, growth: Double = 1.1): Triple<Int, Int, Int> {
        var level = 0; var left = xp
        // With the defaults, costs run 10, 11, 13. For 25 xp: level 2, 4 left, 13 for next.
        while (left >= levelCost(level + 1, first, growth)) {
            left -= levelCost(level + 1, first, growth); level += 1
        }
        return Triple(level, left, levelCost(level + 1, first, growth))   // level, into, forNext
    }

    /** Work clock: run wall-time [wallS] MINUS the [breaks] spans (each cut off at [wallS]),
     *  never below zero. */
    fun clock(wallS: Double, breaks: List<Pair<Double, Double>>): Double {
        var sub = 0.0
        for ((bs, be) in breaks) sub += (minOf(be, wallS) - bs).coerceAtLeast(0.0)
        return (wallS - sub).coerceAtLeast(0.0)
    }

    /** Breaks table: the marks are 0, [eventsS] and [nowS]. A gap between marks of at least the
     *  45-min idle threshold that overruns max(15 min, 1.5×planned) is a break from the end of
     *  that allowance. Otherwise, in the last gap, a clock still since [stillSinceS] for at least
     *  STILL_S is a live break. Returns (start,end) spans. */
    fun breaks(
        eventsS: List<Double>,
        plannedS: List<Double>,
        nowS: Double,
        startAtStopS: Double = 0.0,
        stillSinceS: Double? = null,
    ): List<Pair<Double, Double>> {
        val out = ArrayList<Pair<Double, Double>>()
        val marks = listOf(0.0) + eventsS + listOf(nowS)
        for (i in 0 until marks.size - 1) {
            val gapStart = marks[i]; val gapEnd = marks[i + 1]
            val span = gapEnd - gapStart
            // Gap i runs from mark i to mark i+1. Missing entries reuse the last planned value,
            // and an empty list gives 0, so the allowance is 15 min.
            val planned = plannedS.getOrNull(i) ?: plannedS.lastOrNull() ?: 0.0
            val allowed = maxOf(IDLE_MIN_ALLOWED_S, planned * 1.5)
            val isTail = i == marks.size - 2
            // Example: planned 20 min gives 30 min allowed, and a 50-min gap yields a break from
            // gapStart+30 min to gapEnd. A 40-min gap is never a break, because it is under
            // IDLE_GAP_S.
            if (span >= IDLE_GAP_S && span - allowed > 0) out.add((gapStart + allowed) to gapEnd)   // overran the planned dwell
            else if (isTail && stillSinceS != null && stillSinceS >= gapStart && nowS - stillSinceS >= STILL_S)
                out.add(stillSinceS to nowS)   // still since within the last gap → live break
        }
        return out
    }

    /** Solve Max's position from run-time alone.
     *  [shape] re-rides the leg along the real road; plain interpolation is the fallback. */
    fun where(s: Schedule, t: Double, shape: List<DoubleArray> = emptyList()): Where? {
        if (s.n == 0) return null
        var i = 0
        // Any t at or past totalS pins Max to the last stop, with every stop done.
        if (t >= s.totalS) {
            val l = s.stops.last()
            return Where(s.n - 1, s.n - 1, s.n - 1, 1.0, s.n, true, l.lat, l.lon, 0.0)
        }
        // Because t < totalS = leave[n-1] here, i always ends below n, so stops[i] below is in
        // range.
        while (i < s.n && t >= s.leave[i]) i++   // first stop not yet left
        if (i < s.n && t >= s.arrive[i]) {
            val c = s.stops[i]
            return Where(i, i, i, 0.0, i, false, c.lat, c.lon, 0.0)
        }
        val to = s.stops[i]; val from = if (i > 0) s.stops[i - 1] else null
        val legStart = if (i > 0) s.leave[i - 1] else 0.0
        // Coerced to at least 1 s so a zero-length leg cannot divide by zero.
        val legLen = (s.arrive[i] - legStart).coerceAtLeast(1.0)
        val f = ((t - legStart) / legLen).coerceIn(0.0, 1.0)
        // Before the first stop there is no origin, so the reported position is the first stop
        // itself.
        if (from == null) return Where(-1, i, i, f, 0, false, to.lat, to.lon, 0.0)
        val (lat, lon, brg) = along(from, to, f, shape)
        return Where(-1, i - 1, i, f, i, false, lat, lon, brg)
    }

    /** Arc-interpolate A→B by f using the shape slice between them (uses the shorter
     *  direction on a loop route); falls back to lat/lon lerp without a usable shape. */
    fun along(a: Stop, b: Stop, f: Double, shape: List<DoubleArray>): Triple<Double, Double, Double> {
        if (shape.size >= 2 && a.shapeIdx >= 0 && b.shapeIdx >= 0 && a.shapeIdx != b.shapeIdx) {
            val n = shape.size
            val fwd = mutableListOf<Int>(); var k = a.shapeIdx
            // Each walk stops on reaching b or after n+1 entries, so it ends even when b.shapeIdx
            // is never hit (for example, an index outside the shape).
            do { fwd += k; if (k == b.shapeIdx) break; k = (k + 1) % n } while (fwd.size <= n)
            val back = mutableListOf<Int>(); k = a.shapeIdx
            do { back += k; if (k == b.shapeIdx) break; k = (k - 1 + n) % n } while (back.size <= n)
            val idx = if (fwd.size <= back.size) fwd else back
            // Slices longer than about half the loop are rejected in favour of the straight lerp.
            // With 100 shape points, at most 52 indices pass.
            if (idx.size >= 2 && idx.size <= n / 2 + 2) {
                val pts = idx.map { shape[it] }
                val seg = DoubleArray(pts.size - 1) { Geo.ft(pts[it][0], pts[it][1], pts[it + 1][0], pts[it + 1][1]) }
                val total = seg.sum()
                if (total > 0) {
                    var d = f * total; var p = 0
                    while (p < seg.size) {
                        // The last segment also takes any rounding leftover of d, so the loop
                        // always returns once total > 0.
                        if (d <= seg[p] || p == seg.size - 1) {
                            // A zero-length segment places the point at its far end.
                            val frac = if (seg[p] > 0) (d / seg[p]).coerceIn(0.0, 1.0) else 1.0
                            val segStart = pts[p]; val segEnd = pts[p + 1]
                            return Triple(segStart[0] + (segEnd[0] - segStart[0]) * frac,
                                segStart[1] + (segEnd[1] - segStart[1]) * frac,
                                Geo.bearing(segStart[0], segStart[1], segEnd[0], segEnd[1]))
                        }
                        d -= seg[p]; p++
                    }
                }
            }
        }
        return Triple(a.lat + (b.lat - a.lat) * f, a.lon + (b.lon - a.lon) * f, Geo.bearing(a.lat, a.lon, b.lat, b.lon))
    }

    /** Race-to-parity against your [yourDone] stops; Max counts a stop once the clock
     *  passes that stop's leave time. */
    fun race(s: Schedule, t: Double, yourDone: Int): Race {
        val w = where(s, t) ?: return Race(0, 0.0, 0, false)
        val k = yourDone.coerceIn(0, s.n)
        // due is when Max leaves your k-th stop. A positive due - t means he reaches your count
        // that much later.
        val due = if (k == 0) 0.0 else s.leave[k - 1]
        return Race(k - w.done, due - t, w.done, w.finished)
    }

    /** Status line derived from the race. */
    fun line(r: Race): String {
        return when {
            r.maxFinished && r.stops >= 0 -> "Max finished · you're ${fmtMin(r.seconds)} ahead"
            r.maxFinished -> "Max finished ${fmtMin(-r.seconds)} ago"
            r.stops > 0 -> "You're ${r.stops} stop${if (r.stops > 1) "s" else ""} ahead · ${fmtMin(r.seconds)}"
            r.stops < 0 -> "Max is ${-r.stops} stop${if (-r.stops > 1) "s" else ""} ahead · ${fmtMin(-r.seconds)} behind"
            // Level on stops and within 90 s counts as even.
            kotlin.math.abs(r.seconds) < 90 -> "Neck and neck"
            r.seconds > 0 -> "Level on stops · ${fmtMin(r.seconds)} ahead"
            else -> "Level on stops · ${fmtMin(-r.seconds)} behind"
        }
    }

    /** Absolute seconds as "N min" or "H h MM min". */
    private fun fmtMin(s: Double): String {
        // Rounds to whole minutes. For example, 3690 s becomes "1 h 02 min".
        val m = Math.round(Math.abs(s) / 60).toInt()
        return (if (m >= 60) "${m / 60} h ${"%02d".format(m % 60)}" else "$m") + " min"
    }

    object Geo {
        /** Haversine distance in feet. */
        fun ft(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            // Mean Earth radius expressed in feet.
            val r = 20_902_231.0
            val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
            val dp = p2 - p1; val dl = Math.toRadians(lon2 - lon1)
            val h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2)
            return 2 * r * Math.asin(Math.sqrt(h))
        }
        /** Initial bearing in degrees, 0..360. */
        fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val y = Math.sin(Math.toRadians(lon2 - lon1)) * Math.cos(Math.toRadians(lat2))
            val x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) -
                Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2 - lon1))
            // atan2 gives -180..180. Adding 360 and taking modulo 360 maps it to 0..360.
            return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0
        }
    }
}
