package us.zalnonix.promoters.rules

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * REFERENCE readouts — the ground you've covered and the time you've given.
 * Calm, factual, reference-only.
 */
object Summary {

    /**
     * Path (fixes = (time, lat, lng) in chronological order) → the ground you covered. Segments
     * slower than [movingMph] count as STOPPED time (corner, parking lot, conversation); a gap
     * longer than [maxGapMin] means tracking was off, so it counts as neither moving nor stopped
     * and covers no distance.
     */
    data class Trail(val miles: Double, val movingMin: Long, val stoppedMin: Long, val longestStopMin: Long)

    fun trail(
        fixes: List<Triple<Instant, Double, Double>>,
        movingMph: Double = 3.0,
        maxGapMin: Long = 20L,
    ): Trail {
        var miles = 0.0; var moving = 0L; var stopped = 0L
        var longest = 0L; var stopRun = 0L
        for (i in 1 until fixes.size) {
            val (t0, la0, lo0) = fixes[i - 1]
            val (t1, la1, lo1) = fixes[i]
            val ms = t1.toEpochMilli() - t0.toEpochMilli()
            // This also resets the stop run, so the longest stop never spans a tracking gap.
            // Out-of-order fixes give ms ≤ 0 and are skipped the same way.
            if (ms <= 0 || ms > maxGapMin * 60_000) { stopRun = 0; continue }   // gap = tracking off, not stopped-in-place
            val mi = Rules.haversineFt(la0, lo0, la1, lo1) / 5280.0
            // For example, 0.05 mi in 60 s is exactly 3.0 mph, which counts as moving.
            val mph = mi / (ms / 3_600_000.0)
            // Distance on slow segments is never added to miles. Moving time ends the current stop
            // run.
            if (mph >= movingMph) { miles += mi; moving += ms; stopRun = 0 }
            else { stopped += ms; stopRun += ms; if (stopRun > longest) longest = stopRun }
        }
        /**
         * Totals are truncated to whole minutes. Because skipped gaps count as neither, moving
         * plus stopped can be less than the path's span.
         */
        return Trail(miles, moving / 60_000L, stopped / 60_000L, longest / 60_000L)
    }

    /** "2 h 5 m" / "48 m" — minutes to a calm display string. */
    fun fmtDur(min: Long): String =
        if (min >= 60) "${min / 60} h ${min % 60} m" else "$min m"

    fun fmtTime(t: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        t.atZone(zone).format(DateTimeFormatter.ofPattern("h:mm a"))

    /** Fractional hours between two instants, from whole minutes. */
    fun hoursBetween(a: Instant, b: Instant): Double =
        Duration.between(a, b).toMinutes() / 60.0
}
