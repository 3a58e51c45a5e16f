package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

// ---- Referrals ----
@Serializable data class ReferralOut(
  val code: String = "",
  val link: String = "",
  val signed_up: Int = 0,
  val finished: Int = 0,
  val earned_cents: Int = 0,
)
