/*
 * Serializable record of level, streak and experience counters and rates, all with defaults.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Defaults make each key optional when decoding, so absent keys take these values.
 */
@Serializable
data class MaxOut(
    val level: Int = 0,
    val factor: Double = 1.0,
    val streak: Int = 0,
    val last: MaxLast? = null,
    val xp: Int = 0,
    val xp_in_level: Int = 0,
    val xp_per_level: Int = 10,
    val xp_win: Int = 0,
    val xp_cap: Int = 0,
    val xp_first: Int = 10,
    val xp_growth: Double = 1.10,
    val xp_finish_share: Double = 0.25,
    val xp_win_share: Double = 0.50,
)
