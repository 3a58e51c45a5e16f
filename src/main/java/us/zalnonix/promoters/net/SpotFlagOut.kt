/*
 * Serializable result giving a retired count, an optional replacement spot and the spares left.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * If replacement or spares_left is missing from the input, it decodes as null or 0.
 */
@Serializable
data class SpotFlagOut(
    val retired: Int,
    val replacement: JobSpotOut? = null,
    val spares_left: Int = 0,
)
