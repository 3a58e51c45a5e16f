/*
 * Room entity for the sign_events table, where each row records one event of a given kind against
 * a sign: its time, the GPS fix taken then, and optional snapshot fields for the sign. The row
 * also carries sync state. New rows start with synced false, and serverStatus and serverReason
 * start null.
 */
package us.zalnonix.promoters.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * With CASCADE, deleting a signs row deletes its events. The (signId, synced) and synced indices
 * let queries filter by sync state, per sign or across all signs, without a full scan.
 */
@Entity(
    tableName = "sign_events",
    foreignKeys = [ForeignKey(SignRow::class, ["id"], ["signId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("signId", "synced"), Index("synced")]
)
/**
 * photoIdsJson defaults to an empty JSON array in text, so it is never empty and never null.
 */
data class SignEventRow(
    @PrimaryKey val id: String,
    val signId: String,
    val kind: String,
    val shiftId: String?,
    val ts: String,
    // GPS fix
    val fixLat: Double,
    val fixLon: Double,
    val fixAccuracyM: Float?,
    val fixTs: String,
    val fixIsMock: Boolean,
    val showId: Int? = null,
    val signType: String? = null,
    val pinLat: Double? = null,
    val pinLon: Double? = null,
    val aadt: Int? = null,
    val road: String = "",
    val roadClass: String = "",
    val spotId: Int? = null,
    val partsJson: String? = null,
    val note: String = "",
    val photoIdsJson: String = "[]",
    val synced: Boolean = false,
    val serverStatus: String? = null,
    val serverReason: String? = null
)
