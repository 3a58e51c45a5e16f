/*
 * Updates a summary card's status line with a countdown to the start or the end. It then reposts
 * itself on the status view for as long as the card stays attached.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.databinding.RowJobSummaryBinding
import us.zalnonix.promoters.net.JobOut

internal data class SummaryTickRunnable(
    private val binding: RowJobSummaryBinding,
    private val startAt: java.time.Instant?,
    private val head: String,
    private val activity: JobsActivity,
    private val endAt: java.time.Instant?,
    private val job: JobOut,
) : Runnable {
    var started = false

    override fun run() {
        // The first run always goes ahead, even before the card is attached; later runs stop once
        // it is detached, which ends the repost loop.
        if (started && !binding.root.isAttachedToWindow) return
        started = true
        val now = java.time.Instant.now()
        binding.status.text = when {
            startAt == null -> "$head · AFTER THE SHOW"
            now.isBefore(startAt) -> "$head · STARTS IN " +
                activity.countdown(java.time.Duration.between(now, startAt))
            // Past the end, the job still reads as open and shows its planned last day.
            endAt != null && now.isAfter(endAt) -> "$head · OPEN · PLANNED THROUGH " +
                activity.fmtDay(job.window_end).uppercase()
            endAt != null -> "$head · OPEN NOW · ENDS IN " +
                activity.countdown(java.time.Duration.between(now, endAt))
            else -> "$head · OPEN NOW"
        }
        // Example: a start 30 hours away gives 60-second ticks, while a start 5 hours away gives
        // 1-second ticks. A start that has passed or is null falls back to 2 hours, which also
        // gives 1-second ticks.
        val until = startAt
            ?.takeIf { now.isBefore(it) }
            ?.let { java.time.Duration.between(now, it) }
            ?: java.time.Duration.ofHours(2)
        binding.status.postDelayed(this, if (until.toHours() >= 24) 60_000L else 1000L)
    }
}
