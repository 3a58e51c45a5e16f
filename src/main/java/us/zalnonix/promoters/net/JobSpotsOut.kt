package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * The search zone and seeded spots for a job. The property names are the
 * serialized field names verbatim: do NOT rename.
 */
@Serializable
data class JobSpotsOut(
    val zone: JobZoneOut? = null,
    val spots: List<JobSpotOut> = emptyList(),
    val strict_ft: Double = 300.0,
    val shape: List<List<Double>> = emptyList(),
    val mine: Boolean = true,
    val pickup: LatLonOut? = null,
    val venue: LatLonOut? = null,
    val job_kind: String = "",
)
