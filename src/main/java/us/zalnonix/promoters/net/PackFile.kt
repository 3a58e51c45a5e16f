/*
 * A kotlinx.serialization data record with a name, a layer label and a Long size.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class PackFile(
    val name: String,
    val layer: String,
    val size: Long,
)
