package us.zalnonix.promoters.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** ts = ISO-8601 UTC timestamp. */
@Entity(tableName = "positions")
data class PositionRow(
    @PrimaryKey val id: String,
    val shiftId: String?,
    val ts: String,
    val lat: Double,
    val lon: Double,
    val accuracyM: Float?,
    val speedMps: Float?,
    val heading: Float?,
    val isMock: Boolean,                               // spoofing flag
    val synced: Boolean = false,
)
