/*
 * Room entity for the signs table, one row per sign, keyed by the id that sign_events rows
 * reference. Status defaults to "placed", mine defaults to true and manual defaults to false.
 */
package us.zalnonix.promoters.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "signs")
data class SignRow(
    @PrimaryKey val id: String,
    val showId: Int,
    val signType: String,
    val placedAt: String,
    val lat: Double,
    val lon: Double,
    val note: String = "",
    val status: String = "placed",
    val spacingFt: Double? = null,
    val mine: Boolean = true,
    val spotId: Int? = null,
    val manual: Boolean = false
)
