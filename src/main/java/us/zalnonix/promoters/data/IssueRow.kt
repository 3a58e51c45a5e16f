package us.zalnonix.promoters.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A quick-form issue report. */
@Entity(tableName = "jurisdiction_issues", indices = [Index("synced")])
data class IssueRow(
    @PrimaryKey val id: String,
    val jurisdictionId: String,
    val shiftId: String?,
    val showId: Int?,
    val ts: String,
    val lat: Double?,
    val lon: Double?,
    val kind: String,
    val amountCents: Int?,   // amount/cost, when known
    val signsLost: Int?,     // signs lost, when known
    val note: String = "",
    val photoId: String?,    // pointer, or null
    val synced: Boolean = false,
)
