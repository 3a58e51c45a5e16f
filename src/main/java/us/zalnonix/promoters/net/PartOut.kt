/*
 * Serializable part record; expected falls back to zero when absent.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class PartOut(val key: String, val label: String, val kind: String, val expected: Int = 0)
