/*
 * Holds one show's data for kotlinx.serialization: venue location, optional dates and a pay
 * multiplier.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Decoding requires only id and name; a missing pay_multiplier becomes 1.0, and missing
 * coordinates or dates become null.
 */
@Serializable
data class ShowOut(
    val id: Int,
    val name: String,
    val venue: String = "",
    val address: String = "",
    val city: String = "",
    val state: String = "",
    val venue_lat: Double? = null,
    val venue_lon: Double? = null,
    val starts_on: String? = null,
    val ends_on: String? = null,
    val pay_multiplier: Double = 1.0,
)
