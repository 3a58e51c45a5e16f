/*
 * Holds one record that kotlinx.serialization encodes and decodes: nullable fields for values that
 * may be absent, and numeric or string defaults that fill in any key missing from the input.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * No SerialName is given, so each property name is also its serialized key, and renaming a
 * property changes the expected format.
 */
@Serializable
data class JobPickupOut(
    val id: Int? = null,
    val status: String? = null,
    val window_start: String? = null,
    val window_end: String? = null,
    val est_recovered: Int = 0, val est_missing: Int = 0,
    val est_pickup_cents: Int = 0, val est_bonus_cents: Int = 0, val est_cents: Int = 0,
    val est_drive_cents: Int = 0, val drive_rate_cents: Double = 0.0,
    val cap_cents: Int = 50000,
    val drive_miles: Double = 0.0, val loop_miles: Double = 0.0, val drive_share_pct: Int = 50,
    val est_minutes: Double? = null, val drive_minutes: Double? = null,
    val per_stop_minutes: Double? = null,
    val recovered_cents: Int = 250, val missing_cents: Int = 100,
    val bonus_cents: Int = 10000, val bonus_min_pct: Int = 95,
    // Low/high bounds of the estimates.
    val est_recovered_lo: Int = 0, val est_recovered_hi: Int = 0,
    val est_pickup_lo_cents: Int = 0, val est_pickup_hi_cents: Int = 0,
    val est_lo_cents: Int = 0, val est_hi_cents: Int = 0,
    val recovery_note: String = "", val recovery_learned: Boolean = false,
)
