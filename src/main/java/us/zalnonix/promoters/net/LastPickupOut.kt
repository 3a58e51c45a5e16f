/*
 * Three string fields, each defaulting to empty, so decoding succeeds when any key is missing.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class LastPickupOut(
    val sign_id: String = "",
    val ts: String = "",
    val outcome: String = ""
)
