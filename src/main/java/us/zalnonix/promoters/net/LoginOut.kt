/*
 * Login result for kotlinx serialization: a session token with expiry, the promoter, and an
 * optional device, office and device token.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class LoginOut(
    val session_token: String,
    val expires_at: String,
    val promoter: PromoterOut,
    val device: DeviceOut? = null,
    val office: OfficeOut? = null,
    val device_token: String? = null,
)
