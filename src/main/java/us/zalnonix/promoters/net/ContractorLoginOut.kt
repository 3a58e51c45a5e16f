/*
 * Login response holding device and session tokens, expiry, account status, and nested device and
 * promoter records.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class ContractorLoginOut(
    val device_token: String,
    val session_token: String,
    val expires_at: String,
    val account_status: String,
    val device: DeviceOut,
    val promoter: PromoterOut,
)
