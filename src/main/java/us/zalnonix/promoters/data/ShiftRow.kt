package us.zalnonix.promoters.data

/**
 * A new row defaults to no endedAt, unsynced, and no jobId.
 */
data class ShiftRow(
    val id: String,
    val showId: Int?,
    val startedAt: String,
    val endedAt: String? = null,
    val synced: Boolean = false,
    val jobId: Int? = null,     // block this shift counts toward
)
