/*
 * Holds one shift record for kotlinx serialization, with nullable show, end and job.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, and input may omit job_id.
 */
@Serializable data class ShiftIn(
    val id: String,
    val show_id: Int?,
    val started_at: String,
    val ended_at: String?,
    val job_id: Int? = null
)
