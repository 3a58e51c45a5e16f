/*
 * Holds one serializable record with an id, job number, timestamp text, and optional shift, show,
 * coordinates and photo.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Count, reason and note have defaults, so decoding can omit them.
 */
@Serializable
data class ShortfallIn(
    val id: String,
    val job_id: Int,
    val shift_id: String?,
    val show_id: Int?,
    val ts: String,
    val lat: Double?,
    val lon: Double?,
    val count: Int = 1,
    val reason: String = "broken",
    val note: String = "",
    val photo_id: String?,
)
