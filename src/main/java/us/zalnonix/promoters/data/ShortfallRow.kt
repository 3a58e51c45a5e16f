package us.zalnonix.promoters.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A "placement I couldn't cover" record. [reason] is DOWNTIME or LEGIT_COVER.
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
    val reason: String,             // DOWNTIME | LEGIT_COVER
    val note: String = "",
    val photoId: String?,           // -> Photo.id the verifying frame
    val synced: Boolean = false,
)
