/*
 * Carries a job list, cent totals and an optional level as one serializable record.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * When decoding input that omits held_cents or level, they become 0 and null.
 */
@Serializable
data class EarningsOut(
    val jobs: List<JobOut>,
    val owed_cents: Int,
    val paid_cents: Int,
    val lifetime_cents: Int,
    val held_cents: Int = 0,
    val level: LevelOut? = null,
)
