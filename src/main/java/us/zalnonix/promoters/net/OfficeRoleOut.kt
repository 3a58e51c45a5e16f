/*
 * Holds a single role string that kotlinx.serialization can encode and decode.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class OfficeRoleOut(
    val role: String,
)
