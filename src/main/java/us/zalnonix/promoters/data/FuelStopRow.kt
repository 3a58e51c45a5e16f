package us.zalnonix.promoters.data

/** A fuel-stop capture. Photo optional (a receipt shot, but no photo is fine). */
data class FuelStopRow(
    val id: String,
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
