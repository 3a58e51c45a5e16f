/*
 * Holds a serializable level record in which every field has a default, so decoding accepts input
 * with missing keys.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Property names, underscores included, are used unchanged as the serialized keys.
 */
@Serializable
data class LevelOut(
    val level: String = "trial",
    val jobs_done: Int = 0,
    val needed: Int = 3,
    val probation: Boolean = false,
    val probation_note: String = "",
    val advance_cents: Int = 20000,
    val staff: Boolean = false,
)
