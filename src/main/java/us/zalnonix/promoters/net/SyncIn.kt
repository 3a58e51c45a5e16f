/*
 * Groups lists of shifts, positions, sign events, fuel stops, issues and shortfalls into one
 * serializable sync payload.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Each list defaults to empty, so a payload missing any key still decodes instead of failing.
 */
@Serializable
data class SyncIn(
    val shifts: List<ShiftIn> = emptyList(),
    val positions: List<PositionIn> = emptyList(),
    val events: List<SignEventIn> = emptyList(),
    val fuel_stops: List<FuelStopIn> = emptyList(),
    val issues: List<IssueIn> = emptyList(),
    val shortfalls: List<ShortfallIn> = emptyList(),
)
