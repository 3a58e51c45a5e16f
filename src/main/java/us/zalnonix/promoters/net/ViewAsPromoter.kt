/*
 * Serializable promoter record; decoding input may omit kind and username, which then take their
 * defaults.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class ViewAsPromoter(
    val id: Int,
    val name: String,
    val kind: String = "",
    val username: String = "",
)
