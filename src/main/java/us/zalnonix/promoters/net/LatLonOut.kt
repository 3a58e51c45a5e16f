/*
 * Serializable latitude and longitude pair; both have no default, so decoding requires both.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class LatLonOut(
    val lat: Double,
    val lon: Double
)
