/*
 * Serializable pack record in which only state and label lack defaults.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class PackOut(
    val state: String,
    val label: String,
    val version: String = "",
    val aadt_source: String? = null,
    val files: List<PackFile> = emptyList(),
)
