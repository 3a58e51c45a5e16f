/*
 * Holds sign, point, rate and budget figures in one serializable value.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys, and only rank may be missing from input, in which
 * case it defaults to null.
 */
@Serializable
data class ShowStats(
    val signs: Int,
    val yard: Int,
    val banner: Int,
    val points: Int,
    val avg_points_per_sign: Double,
    val busy_share: Double,
    val signs_per_hour: Double,
    val points_per_hour: Int,
    val yard_budget: Int,
    val banner_budget: Int,
    val rank: Int? = null,
    val of: Int,
    val team_avg_points_per_sign: Double,
    val recovered: Int,
    val lost: Int,
)
