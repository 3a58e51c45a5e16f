/*
 * Holds one shift's summary figures as a serializable data class, with snake_case property names
 * used directly as the serialized keys.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * In kotlinx.serialization, the properties without defaults, from signs to hours, must appear when
 * decoding. Those with defaults or null may be absent and fall back to them.
 */
@Serializable
data class ShiftStats(
    val signs: Int, val yard: Int, val banner: Int, val points: Int,
    val avg_points_per_sign: Double, val busy_share: Double,
    val signs_per_hour: Double, val points_per_hour: Int, val started_at: String, val hours: Double,
    val last: LastSign? = null,
    val wall_hours: Double? = null, val break_hours: Double = 0.0,
    val breaks: Int = 0, val break_list: List<BreakRow> = emptyList(),
    val trail_miles: Double = 0.0, val min_per_sign: Double? = null,
    val sign_cents: Int = 0, val gas_cents: Int = 0,
    val stop_avg: StopAvg? = null,
    val projection: Projection? = null,
)
