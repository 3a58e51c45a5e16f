/*
 * Serializable record of one location fix: coordinates, a string timestamp, an optional shift id,
 * optional accuracy, speed and heading, and a mock flag.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Property names, including the snake_case ones, are used directly as serialized keys, since none
 * has a SerialName.
 */
@Serializable
data class PositionIn(
    val id: String,
    val shift_id: String?,
    val ts: String,
    val lat: Double,
    val lon: Double,
    val accuracy_m: Float?,
    val speed_mps: Float?,
    val heading: Float?,
    val is_mock: Boolean
)
