package us.zalnonix.promoters.data

/** [kind] defaults to "photo". [rel] = camera pitch relative to horizontal.
 *  [heading] = compass degrees. [seq] = capture order.
 *  [sweepId] groups the burst frames of one shutter press — null for single
 *  captures. */
data class PhotoRow(
    val id: String,
    val signId: String?,
    val eventId: String?,
    val path: String,
    val uploaded: Boolean = false,
    val kind: String = "photo",
    val heading: Double? = null,
    val rel: Double? = null,
    val seq: Int = 0,
    val sweepId: String? = null,    // burst group (null = single shutter)
)
