/*
 * Holds one show's id, name, venue location and optional dates as a kotlinx.serialization data
 * class.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input.
 */
@Serializable
data class JobShowOut(
    val id: Int,
    val name: String,
    val city: String = "",
    val state: String = "",
    val venue: String = "",
    val address: String = "",
    val venue_lat: Double? = null,
    val venue_lon: Double? = null,
    val starts_on: String? = null,
    val ends_on: String? = null,
)
