/*
 * Holds one break entry as a serializable record; input may omit gap_min and leg_mi, which then
 * default to null.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class BreakRow(
    val start: String,
    val end: String,
    val minutes: Int,
    val kind: String,
    val label: String,
    val gap_min: Int? = null,
    val leg_mi: Double? = null,
)
