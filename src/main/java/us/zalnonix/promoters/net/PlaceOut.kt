/*
 * Serializable record of a named place with a population count and latitude/longitude coordinates.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class PlaceOut(val name: String, val pop: Int, val lat: Double, val lon: Double)
