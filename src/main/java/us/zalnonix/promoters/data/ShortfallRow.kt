package us.zalnonix.promoters.data

/** A "placement I couldn't cover" record. [reason] is DOWNTIME or LEGIT_COVER.
 */
data class ShortfallRow(
    val id: String,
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
