package us.zalnonix.promoters.data

/** ts = ISO-8601 UTC timestamp. */
data class PositionRow(
    val id: String,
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
