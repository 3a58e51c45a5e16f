/*
 * Serializable sync response; kotlinx.serialization matches JSON keys to these snake_case property
 * names exactly.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class SyncOut(
    val shifts: Int,
    val positions_accepted: Int,
    val positions_duplicate: Int,
    val events: List<EventResult>,
    val server_time: String,
)
