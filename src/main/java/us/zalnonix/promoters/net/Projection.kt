/*
 * Serializable projection record with no field defaults, so decoding fails if any key is missing.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class Projection(
    val signs_left: Int,
    val hours_so_far: Double,
    val hours_total: Double,
    val bonus_cents: Int,
    val per_hour: Int,
    val per_hour_bonus: Int,
    val finish_cents: Int,
)
