package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Promoter record as sent by the server. Only id, name and username are required;
 * every other field falls back to its default when missing from the payload.
 *
 * [license_ok] defaults to true, so payloads without it read as licensed.
 *
 * [zone_color] is nullable and null when absent.
 *
 * [race_max] defaults to true.
 */
@Serializable
data class PromoterOut(
    val id: Int,
    val name: String,
    val username: String,
    val bypass_distance: Boolean = false,
    val test_mode: Boolean = false,
    val license_ok: Boolean = true,
    val zone_color: String? = null,
    val race_max: Boolean = true,
    /** "staff" by default. */
    val kind: String = "staff",
    /** "staff" by default. */
    val account_status: String = "staff",
    val phone: String = "",
    val home_city: String = "",
    val referral: ReferralOut? = null,
)
