package us.zalnonix.promoters.data

/** A quick-form issue report. */
data class IssueRow(
    val id: String,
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
