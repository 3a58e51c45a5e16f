/*
 * Serializable leaderboard row holding a promoter's rank, counts and points.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class LbRow(
    val rank: Int,
    val promoter_id: Int,
    val name: String,
    val signs: Int,
    val points: Int,
    val impressions_day: Int,
    val recovered: Int,
    val lost: Int,
    val badge: String = "",
)
