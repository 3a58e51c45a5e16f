/*
 * Describes one sign's details as a kotlinx-serializable record; properties with defaults may be
 * missing from decoded input, while the others are required.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class SignDetailOut(
    val id: String,
    val type: String,
    val status: String,
    val placed_by: String,
    val mine: Boolean,
    val placed_at: String,
    val ended_at: String? = null,
    val up_minutes: Long,
    val note: String = "",
    val road: String = "",
    val aadt: Int? = null,
    val points_placed: Int? = null,
    val points: Int? = null,
    val factors: SignFactors? = null,
    val events: List<SignEventOut> = emptyList(),
    val photo_id: String? = null,
    val truck_lat: Double? = null,
    val truck_lon: Double? = null,
    val truck_ft: Int? = null,
    val truck_dir: String = "",
)
