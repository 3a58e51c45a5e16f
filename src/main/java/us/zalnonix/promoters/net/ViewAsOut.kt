/*
 * Serializable payload holding a session token, its expiry string and a nested promoter record.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class ViewAsOut(
    val session_token: String,
    val expires_at: String,
    val promoter: ViewAsPromoter,
)
