/*
 * Carries one job's outcome as a single serializable record whose last three fields are optional.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Input missing detail, xp_gain or margin_pct still decodes using their defaults; every other
 * field is required.
 */
@Serializable
data class MaxLast(
    val job_id: Int,
    val won: Boolean,
    val by_s: Int,
    val your_s: Int,
    val max_s: Int,
    val level_after: Int,
    val streak_after: Int,
    val ts: String,
    val detail: String = "",
    val xp_gain: Int = 0,
    val margin_pct: Double = 0.0,
)
