/*
 * Serializable record of a sign type: its label, whether a photo is required, and its parts.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class SignTypeOut(
    val label: String,
    val photo_required: Boolean,
    val parts: List<PartOut>,
)
