package us.zalnonix.promoters.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A "placement I couldn't cover" record. [reason] is broken, stolen, lost, short or other.
 */
@Entity(tableName = "shortfalls", indices = [Index("synced")])
data class ShortfallRow(
    @PrimaryKey val id: String,
    val jobId: Int,
    val shiftId: String?,
    val showId: Int?,
    val ts: String,
    val lat: Double?,
    val lon: Double?,
    val count: Int,
    val reason: String,             // broken | stolen | lost | short | other
    val note: String = "",
    val photoId: String?,           // -> PhotoRow.id of the verifying frame
    val synced: Boolean = false,
)
