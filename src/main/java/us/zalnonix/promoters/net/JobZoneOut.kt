package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/** The per-zone job breakdown on a plan. */
@Serializable
data class JobZoneOut(
    val id: Int,
    val name: String,
    val color: String = "#F5C518",
    val sign_target: Int = 100,
    val loop_miles: Double? = null,
    val loop_minutes: Double? = null,
    val est_cents: Int = 0,
    // The per-zone estimate split into its sign, drive and bonus parts.
    val est_sign_cents: Int = 0,
    val est_drive_cents: Int = 0,
    val drive_rate_cents: Double = 0.0,
    val est_bonus_cents: Int = 0,
    val drive_miles: Double = 0.0,
    val drive_share_pct: Int = 50,
    val drive_minutes: Double? = null,
    val est_minutes: Double? = null,
    val pickup_minutes: Double? = null,
    val pay_per_sign_cents: Int? = null,
    val dots_version: String? = null,
    // Plan leg distance for this zone, in miles.
    val plan_leg_mi: Double = 0.0
)
