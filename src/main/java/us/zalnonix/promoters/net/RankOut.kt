package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

// ---- Rank ladder ----
@Serializable data class RankOut(
  val key: String = "trial",
  val title: String = "Trial Promoter",
  val badge: String = "T",
  val jobs_done: Int = 0,
  val next_title: String? = null,
  val next_at: Int? = null,
)
