package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/** A single promotion entry. */
@Serializable
data class PromotionOut(
    val id: Int,
    val kind: String,
    val from: String = "",
    val to: String = "",
    val job_id: Int? = null,
    val ts: String = "",
    val text: String = ""
)
