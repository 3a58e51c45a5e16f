/*
 * Holds one fuel stop record, with optional location, volume, cost and odometer fields,
 * serializable by kotlinx.serialization.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Only note has a default, so with default Json settings a missing key for any other property
 * fails decoding, even for nullable ones.
 */
@Serializable
data class FuelStopIn(
    val id: String,
    val shift_id: String?,
    val show_id: Int?,
    val ts: String,
    val lat: Double?,
    val lon: Double?,
    val gallons: Double?,
    val total_cents: Int?,
    val odometer: Int?,
    val note: String = "",
    val photo_id: String?
)
