/*
 * Serializable record whose five fields all default to null, so absent keys decode without error.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class LastSign(
    val road: String? = null,
    val aadt: Int? = null,
    val points: Int? = null,
    val ts: String? = null,
    val type: String? = null
)
