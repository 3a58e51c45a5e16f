/*
 * Promoter record serialized with kotlinx.serialization.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Absent username decodes as empty; absent active decodes as true.
 */
@Serializable
data class PromoterRow(
    val id: Int,
    val name: String,
    val username: String = "",
    val active: Boolean = true
)
