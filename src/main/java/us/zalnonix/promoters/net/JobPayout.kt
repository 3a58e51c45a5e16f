/*
 * Carries one payout record through kotlinx.serialization encoding and decoding.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Only status and cents are required in input; defaults fill the rest.
 */
@Serializable
data class JobPayout(
    val status: String,
    val cents: Int,
    val method: String = "",
    val paid_at: String? = null,
    val kind: String = "",
    val note: String = "",
)
