/*
 * Holds stop and drop counts with minute figures; a missing dropped_min decodes as zero.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class StopAvg(
    val stops: Int,
    val dropped: Int,
    val avg_min: Double,
    val longest_min: Double,
    val dropped_min: Int = 0
)
