/*
 * Serializable profile payload, with races and promotions defaulting to empty lists when their
 * keys are absent.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class ProfileOut(
    val rank: RankOut,
    val max: MaxOut,
    val races: List<RaceRow> = emptyList(),
    val promotions: List<PromotionOut> = emptyList(),
)
