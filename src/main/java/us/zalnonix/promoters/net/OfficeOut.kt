/*
 * Serializable payload of token and role; username and expires_at may be omitted.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class OfficeOut(
    val token: String,
    val role: String,
    val username: String = "",
    val expires_at: String = "",
)
