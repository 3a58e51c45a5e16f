/*
 * Serializable data row holding a job id, a win flag, two minute values and a resulting level.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Because kind, show and ts have defaults, input may omit them when decoding.
 */
@Serializable data class RaceRow(
  val job_id: Int,
  val kind: String = "",
  val show: String = "",
  val won: Boolean,
  val your_min: Int,
  val max_min: Int,
  val level_after: Int,
  val ts: String = "",
)
