package us.zalnonix.promoters.rules

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Pure pace / finish-time math so the "Work time left" readout is unit-testable.
 *  Yard counts + a remaining-TIME estimate are shown; no pay / tips-per-hour RATE is computed here.
 */
object Pace {
    data class Estimate(
        val placed: Int,
        val budget: Int,
        val remaining: Int,
        val msPerSign: Long?,
        val workMsLeft: Long?,
    )

    /**
     * From sign timestamps: remaining + pace over the last [recent] signs, counting only
     * normal-cadence GAPS (1 ms..breakMs) as work. A longer gap is treated as a break and
     * left out, so one idle hour doesn't skew the average. At least 3 measured gaps are
     * needed to estimate at all.
     */
    fun estimate(
        placedAt: List<Instant>,
        budget: Int,
        recent: Int = 25,
        breakMs: Long = 30 * 60_000L,
    ): Estimate {
        val placed = placedAt.size
        /**
         * Placing more than the budget leaves remaining at 0, never negative.
         */
        val remaining = (budget - placed).coerceAtLeast(0)
        /**
         * Sorting keeps every gap non-negative. Taking the last [recent] timestamps gives at most
         * recent − 1 gaps.
         */
        val ts = placedAt.sorted().takeLast(recent)
        var gaps = 0
        var total = 0L
        for (i in 1 until ts.size) {
            val g = ts[i].toEpochMilli() - ts[i - 1].toEpochMilli()
            // Zero gaps (duplicate timestamps) and gaps longer than breakMs are skipped.
            if (g in 1..breakMs) { gaps++; total += g }
        }
        /**
         * Gaps of 60 s, 90 s and 120 s give 90_000 ms per sign, using integer division.
         */
        val per = if (gaps >= 3) total / gaps else null   // need ≥3 real measured gaps
        return Estimate(placed, budget, remaining, per, per?.times(remaining))
    }

    /**
     * Live one-liner for the Hub: "Yard <placed> / <budget> · <left> left · ~Hh Mm at this pace",
     * plus a finish clock when it lands today before [dayEndHour], otherwise "≈ N more days" when the
     * remaining time is at least one [workHoursPerDay] work day.
     * An average per-sign pace, not a guarantee; no hourly rate shown.
     */
    fun line(
        e: Estimate,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
        dayEndHour: Int = 21,
        workHoursPerDay: Double = 8.0,
    ): String {
        val head = "Yard ${e.placed} / ${e.budget}"
        // Returns before any pace text, even when a pace is known.
        if (e.remaining == 0) return "$head · all placed"
        val left = e.workMsLeft ?: return "$head · ${e.remaining} left"
        val h = left / 3_600_000; val m = (left % 3_600_000) / 60_000
        val dur = (if (h > 0) "$h h " else "") + "$m m"
        val finish = now.plusMillis(left).atZone(zone)
        // With the default dayEndHour of 21, the latest finish that still shows a clock is 8:59
        // PM.
        val today = finish.toLocalDate() == now.atZone(zone).toLocalDate() && finish.hour < dayEndHour
        val tail = if (today) {
            " · done ~" + finish.format(DateTimeFormatter.ofPattern("h:mm a"))
        } else {
            // 16 h left at 8 h per day gives "≈ 2.0 more days". Less than a day that isn't
            // finishing today gets no tail.
            val days = left / (3_600_000 * workHoursPerDay)
            if (days >= 1.0) " · ≈ ${"%.1f".format(days)} more days" else ""
        }
        return "$head · ${e.remaining} left · ~$dur at this pace$tail"
    }
}
