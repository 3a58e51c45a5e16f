/*
 * Serializable leaderboard for a show id, listing LbRow entries.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardOut(
    val show_id: Int,
    val rows: List<LbRow>,
    val me: LbRow? = null,
)
