package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A serializable sign event. [id], [sign_id], [kind], [shift_id], [ts] and [fix] must
 * always be present; the remaining fields are optional and fall back to an empty value
 * or null when missing.
 */
@Serializable
data class SignEventIn(
    val id: String,
    val sign_id: String,
    val kind: String,
    val shift_id: String?,
    val ts: String,
    val fix: FixIn?,
    val note: String = "",
    val photo_ids: List<String> = emptyList(),
    val show_id: Int? = null,
    val sign_type: String? = null,
    val pin_lat: Double? = null,
    val pin_lon: Double? = null,
    val aadt: Int? = null,
    val road: String = "",
    val road_class: String = "",
    val parts: JsonObject? = null,
    val spot_id: Int? = null
)
