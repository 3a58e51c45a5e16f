package us.zalnonix.promoters.rules

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * THE FUN STAIR (celebrations + beast mode). It's pure counting.
 * Milestones celebrate reaching the TARGET; beast-mode tiers continue the ladder beyond the target
 * when a [list] ceiling above 1.0 is asked for.
 */
object Milestones {

    data class Milestone(
        val fraction: Double,   // 0.25 at quarter, 1.0 at target… beast tiers continue past 1.0
        val signs: Int,         // sign count that earns this badge
        val name: String,
        val beast: Boolean,     // true for the beast-mode tiers beyond the target
    )

    // In-target celebration stones (the milestones you EARN by working the shift).
    private val base = listOf(
        0.25    to "Quarter way",
        (1.0/3) to "A third down",
        0.50    to "Halfway there",
        (2.0/3) to "Two thirds",
        0.90    to "Home stretch",
        1.00    to "SHIFT DONE",
    )

    /**
     * Full ladder: the target milestones, then beast tiers every +25% past the target (125%, 150%, 175% …)
     * up to [max], with ×N callouts from the second tier on. Sign counts use ceil, with a small epsilon so
     * float-slop never pushes a clean percentage one sign higher.
     */
    fun list(target: Int, max: Double = 1.0): List<Milestone> {
        /**
         * Each milestone needs ceil(target × fraction) signs, e.g. target 10 needs 3 for a
         * quarter. The epsilon keeps exact products from rounding up. With a small target, several
         * milestones can share one sign count.
         */
        val out = base.map { (f, n) -> Milestone(f, kotlin.math.ceil(target * f - 1e-9).toInt(), n, false) }.toMutableList()
        var f = 1.25
        var tier = 1
        /**
         * The tolerance lets a max that is a clean multiple of 0.25 still include its own tier.
         * With the default max of 1.0 no beast tier is ever added, so reached, next and crossed
         * see only the target ladder.
         */
        while (f <= max + 1e-9) {
            // Max 1.75 gives "BEAST MODE · 125 %", "BEAST MODE ×2 · 150 %" and "BEAST MODE ×3 ·
            // 175 %".
            out += Milestone(f, kotlin.math.ceil(target * f - 1e-9).toInt(), "BEAST MODE" + (if (tier > 1) " ×$tier" else "") + " · ${(f * 100).toInt()} %", true)
            f += 0.25; tier++
        }
        return out
    }

    /** Most recent milestone reached at [placed], or null. */
    fun reached(placed: Int, target: Int): Milestone? = list(target).lastOrNull { placed >= it.signs }

    /** The next milestone ahead, or null once the target ladder is complete. */
    fun next(placed: Int, target: Int): Milestone? = list(target).firstOrNull { placed < it.signs }

    /**
     * The highest milestone crossed going from [before] to [after] signs, or null if none was crossed.
     */
    fun crossed(before: Int, after: Int, target: Int): Milestone? =
        list(target).lastOrNull { before < it.signs && after >= it.signs }

    /** Whether beast mode is on; currently always false. */
    fun beast(placed: Int, target: Int): Boolean = false

    /**
     * Minutes are truncated, so 7_800_000 ms shows as "2 h 10 m" and anything under a minute as "0
     * m".
     */
    private fun dur(ms: Long): String {
        val h = ms / 3_600_000L; val m = (ms % 3_600_000L) / 60_000L
        return (if (h > 0) "$h h " else "") + "$m m"
    }

    /**
     * Compact "how you're doing" between-sign line (progress + fun stair + pace).
     * Goal-forward: shows remaining / next milestone / pace, never a current earning rate.
     *
     * [shiftStart] in → a "Worked" line + "~ shift" total. Two lines, e.g.
     *     "Shift 20 / 30 · 66 % · next: Home stretch at 27"
     *     "Worked 2 h 10 m · ~1 h 15 m left · ~3 h 25 m shift · done ~6:40 PM"
     */
    fun line(
        e: Pace.Estimate,
        shiftStart: Instant? = null,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
        label: String = "Shift",
    ): String {
        // Truncated, so 20 of 30 shows 66 %. A zero budget shows 0 % instead of dividing by zero.
        val pct = if (e.budget > 0) (e.placed * 100.0 / e.budget).toInt() else 0
        // A shift start after now counts as zero worked time.
        val worked = shiftStart?.let { Duration.between(it, now).toMillis().coerceAtLeast(0) }
        val top = "$label ${e.placed} / ${e.budget} · $pct %" + when {
            beast(e.placed, e.budget) -> " · BEAST MODE" + (next(e.placed, e.budget)?.let { " · next tier at ${it.signs}" } ?: "")
            // Once the target is hit, "target hit" replaces the next-milestone text.
            e.remaining == 0          -> " · target hit"
            else                      -> next(e.placed, e.budget)?.let { " · next: ${it.name} at ${it.signs}" } ?: ""
        }
        val parts = buildList {
            if (worked != null) add("Worked ${dur(worked)}")
            val left = e.workMsLeft
            when {
                e.remaining > 0 && left != null -> {
                    add("~${dur(left)} left")
                    if (worked != null) add("~${dur(worked + left)} shift")
                    // The finish clock appears only when it falls on today's local date.
                    now.plusMillis(left).atZone(zone)
                        .takeIf { it.toLocalDate() == now.atZone(zone).toLocalDate() }
                        ?.let { add("done ~" + it.format(DateTimeFormatter.ofPattern("h:mm a"))) }
                }
                // Without a pace estimate, only the count still to place is shown.
                e.remaining > 0 -> add("${e.remaining} to go")
            }
        }
        // With the target hit and no shift start there is nothing to add, so only the top line is
        // returned.
        return if (parts.isEmpty()) top else top + "\n" + parts.joinToString(" · ")
    }
}
