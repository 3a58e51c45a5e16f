package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/** A single event's outcome. */
@Serializable
data class EventResult(
    val id: String,
    val status: String,
    val reason: String? = null,
    val detail: String = "",
    val distance_ft: Double? = null,
    val outcome: String? = null,
    val spacing_radius_ft: Int? = null,
)
