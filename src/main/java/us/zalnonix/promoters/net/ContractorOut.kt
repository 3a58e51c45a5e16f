/*
 * Holds one contractor's serializable state: nested max, rank, pickup, job and level objects, a
 * list of unseen promotions, and flags and amounts.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills an absent key with it, such as null
 * objects, an empty promotion list or 200 for manual_sign_cents.
 */
@Serializable
data class ContractorOut(
    val max: MaxOut? = null,
    val rank: RankOut? = null,
    val promotions_unseen: List<PromotionOut> = emptyList(),
    val last_pickup: LastPickupOut? = null,
    val strict_ft: Double = 300.0,
    val banners_allowed: Boolean = true,
    val photo_required: Boolean = true,
    val manual_signs: Boolean = false,
    val manual_sign_cents: Int = 200,
    val job: JobOut? = null,
    val cents_per_point: Int = 1,
    val level: LevelOut? = null,
    val agreement_version: String = "",
    val agreement_url: String = "",
    val my_agreement_version: String = "",
)
