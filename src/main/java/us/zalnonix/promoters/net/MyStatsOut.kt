/*
 * Serializable stats payload; only shift may be absent, decoding to null.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class MyStatsOut(
    val shift: ShiftStats? = null,
    val show: ShowStats,
    val targets: Targets,
    val leaderboard: List<LbRow>,
)
