/*
 * One sign record serialized with kotlinx.serialization, holding its position, status and optional
 * spacing and points values.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from incoming JSON, but the fields without defaults must be
 * present or decoding fails.
 */
@Serializable
data class SignListOut(
    val id: String,
    val type: String,
    val status: String,
    val lat: Double,
    val lon: Double,
    val placed_at: String,
    val note: String = "",
    val mine: Boolean = false,
    val spacing_radius_ft: Int? = null,
    val points: Int? = null,
    val manual: Boolean = false,
)
