package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Stat fields for a job. [accounted] and [accounted_all] default to -1 rather than 0.
 */
@Serializable
data class JobStats(
    val placed: Int = 0,
    val points: Int = 0,
    val recovered: Int = 0,
    val missing: Int = 0,
    val cents: Int = 0,
    val accounted: Int = -1,
    val sign_cents: Int = 0,
    val drive_cents: Int = 0,
    val drive_miles: Double = 0.0,
    val drive_rate_cents: Double = 0.0,
    val of: Int = 0,
    val pct: Int = 0,
    val loop_miles: Double = 0.0,
    val est_minutes: Double? = null,
    val excused: Int = 0,
    val of_all: Int = 0,
    val accounted_all: Int = -1,
    val manual_of: Int = 0,
    val manual_done: Int = 0,
    val manual_back: Int = 0,
)
