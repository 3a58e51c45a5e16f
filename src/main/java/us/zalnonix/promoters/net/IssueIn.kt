/*
 * Describes one serializable issue report with optional shift, show, location, money, sign and
 * photo details.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Only note has a default value; every other field has none.
 */
@Serializable data class IssueIn(
  val id: String,
  val jurisdiction_id: String,
  val shift_id: String?,
  val show_id: Int?,
  val ts: String,
  val lat: Double?,
  val lon: Double?,
  val kind: String,
  val amount_cents: Int?,
  val signs_lost: Int?,
  val note: String = "",
  val photo_id: String?
)
