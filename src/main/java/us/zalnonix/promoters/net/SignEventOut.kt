/*
 * Holds a sign event's kind, timestamp, and optional outcome and distance, ready for
 * serialization.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class SignEventOut(
    val kind: String,
    val ts: String,
    val outcome: String? = null,
    val distance_ft: Double? = null,
)
