/*
 * Models one job record for kotlinx.serialization, holding its nested show, stats, payout, zone
 * and pickup objects and a list of payouts.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * The snake_case property names are used unchanged as the serialized keys. Only id, kind, status,
 * sign_count and cap_cents have no default, so decoding fails when any of them is absent. Any
 * other absent key takes its default, such as 95 for bonus_min_pct or true for plan_ready.
 */
@Serializable data class JobOut(
    val id: Int, val kind: String, val status: String, val sign_count: Int, val cap_cents: Int,
    val window_start: String? = null, val window_end: String? = null,
    val pickup_location: String = "", val brief: String = "",
    val qa_status: String = "pending", val qa_note: String = "",
    val started_at: String? = null, val completed_at: String? = null,
    val show: JobShowOut? = null, val stats: JobStats? = null,
    val miles: Double? = null, val earned_cents: Int = 0, val payout: JobPayout? = null,
    val zone: JobZoneOut? = null,
    val qa_score: Int? = null, val grade: String? = null,
    val bonus_cents: Int = 0, val bonus_min_pct: Int = 95,
    val bonus_booked_cents: Int = 0,
    val parent_job_id: Int? = null,
    val pickup: JobPickupOut? = null, val est_total_cents: Int = 0,
    val recovered_cents: Int = 250, val missing_cents: Int = 100,
    val pickup_quote: JobPickupOut? = null, val parent_status: String? = null,
    val pickup_lat: Double? = null, val pickup_lon: Double? = null,
    val collected_at: String? = null, val due_by: String? = null,
    val payouts: List<JobPayout> = emptyList(),
    val plan_ready: Boolean = true, val route_approved: Boolean = true,
)
