package us.zalnonix.promoters.ui

import java.time.Instant

/** Parse + publish the shift's placement times, then refresh the shift progress. */
internal suspend fun parseShiftPlacedAt(activity: MainActivity, sid: String, ts: List<String>) {
    // Timestamps that fail Instant.parse are dropped silently instead of throwing.
    activity.shiftPlacedAt = ts.mapNotNull { runCatching { Instant.parse(it) }.getOrNull() }
    activity.refreshShiftProgress(sid)
}
