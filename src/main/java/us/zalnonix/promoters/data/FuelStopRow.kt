package us.zalnonix.promoters.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A fuel-stop capture. Photo optional (a receipt shot, but no photo is fine). */
@Entity(tableName = "fuel_stops", indices = [Index("synced"), Index("shiftId")])
data class FuelStopRow(
    @PrimaryKey val id: String,
    val shiftId: String?,
    val showId: Int?,
    val ts: String,
    val lat: Double?,
    val lon: Double?,
    val gallons: Double?,
    val totalCents: Int?,
    val odometer: Int?,
    val note: String = "",
    val photoId: String?,   // pointer to a photo, or null
    val synced: Boolean = false,
)
