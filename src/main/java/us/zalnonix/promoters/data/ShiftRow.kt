/*
 * Room entity for table shifts, holding a shift's start time, optional end time, show, job and
 * synced flag.
 */
package us.zalnonix.promoters.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * New rows get endedAt null, jobId null and synced false unless the caller passes values.
 */
@Entity(tableName = "shifts")
data class ShiftRow(
    @PrimaryKey val id: String,
    val showId: Int?,
    val startedAt: String,
    val endedAt: String? = null,
    val synced: Boolean = false,
    val jobId: Int? = null,     // block this shift counts toward
)
