/*
 * Serializable record of two tokens, an expiry, device, promoter and optional office.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * A missing office decodes as null; every other field must be present.
 */
@Serializable
data class EnrollOut(
    val device_token: String,
    val session_token: String,
    val expires_at: String,
    val device: DeviceOut,
    val promoter: PromoterOut,
    val office: OfficeOut? = null
)
