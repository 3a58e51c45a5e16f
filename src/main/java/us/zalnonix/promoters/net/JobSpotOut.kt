/*
 * Holds one job spot as a serializable record, with its coordinates, a matching road-side point,
 * and optional sign, parking and history details.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys exactly as written; id, rank, kind and both
 * coordinate pairs have no default, so decoding fails when any is missing.
 */
@Serializable
data class JobSpotOut(
    val id: Int,
    val rank: Int,
    val kind: String,
    val lat: Double,
    val lon: Double,
    val road_lat: Double,
    val road_lon: Double,
    val road: String = "",
    val pts: Int = 0,
    val leg_mi: Double = 0.0,
    val leg_s: Double = 0.0,
    val status: String = "approved",
    val sign_id: String? = null,
    val ramp: Boolean = false,
    val sv_pano: String? = null,
    val stop_place: String = "",
    val aadt: Int? = null,
    val drop_ft: Double? = null,
    val park_kind: String = "",
    val walk_ft: Double? = null,
    val prior_photo: String? = null,
    val history: String = "",
    val prior_sign: String? = null,
    val sign_photo: Boolean = false,
    val business: String = "",
)
