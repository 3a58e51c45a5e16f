package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

// Breakdown of the points and factors applied to a sign.
@Serializable
data class SignFactors(
    val aadt: Int? = null,
    val road: String? = null,
    val road_class: String = "",
    val class_factor: Double = 1.0,
    val class_label: String = "",
    val base_points: Double = 0.0,
    val venue_miles: Double? = null,
    val venue_factor: Double = 1.0,
    val town: String? = null,
    val pop: Int = 0,
    val pop_factor: Double = 1.0,
    val banner: Double = 1.0,
    val spacing_radius_ft: Int = 0,
    val hot_count: Int = 0,
    val nearest_sign_ft: Int? = null,
    val nearest_sign_radius_ft: Int? = null,
    val spacing_factor: Double = 1.0,
    val venue_bonus: Double = 1.0,
    val venue_bonus_n: Int? = null,
    val hotspot: String = "",
    val hot_in_zone: Int = 0,
    val hotspot_factor: Double = 1.0,
    val gas: String? = null,
    val gas_factor: Double = 1.0,
    val gas_ft: Int? = null,
    val shift_n: Int? = null,
    val beast_factor: Double = 1.0,
    val lead_days: Int? = null,
    val lead_factor: Double = 1.0,
    val max_cap: Int? = null,
    val pay_multiplier: Double = 1.0,
)
