package us.zalnonix.promoters.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** [kind] defaults to "photo". [rel] = camera pitch relative to horizontal.
 *  [heading] = compass degrees. [seq] = capture order.
 *  [sweepId] groups the burst frames of one shutter press — null for single
 *  captures. */
@Entity(tableName = "photos")
data class PhotoRow(
    @PrimaryKey val id: String,
    val signId: String?,
    val eventId: String?,
    val path: String,
    @ColumnInfo(name = "synced") val uploaded: Boolean = false,
    val kind: String = "photo",
    val heading: Double? = null,
    val rel: Double? = null,
    val seq: Int = 0,
    val sweepId: String? = null,    // burst group (null = single shutter)
)
