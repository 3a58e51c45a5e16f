/*
 * Carries one serializable location fix with optional accuracy and mock flag.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Input without is_mock decodes with it set to false.
 */
@Serializable
data class FixIn(
  val lat: Double,
  val lon: Double,
  val accuracy_m: Float?,
  val ts: String,
  val is_mock: Boolean = false
)
