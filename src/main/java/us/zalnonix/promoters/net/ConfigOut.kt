package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Property names are the JSON keys as written, so renaming one breaks decoding. Fields without a
 * default are required and decoding fails if one is missing; defaulted fields may be absent from
 * the payload.
 */
@Serializable
data class ConfigOut(
    val device: DeviceOut,
    val thresholds: Map<String, Double>,
    val sign_types: Map<String, SignTypeOut>,
    val promoter: PromoterOut,
    val shows: List<ShowOut>,
    val server_time: String,
    val app: AppInfo? = null,
    val scoring: Map<String, Double> = emptyMap(),
    val places: List<PlaceOut> = emptyList(),
    val traffic_version: Long = 0,
    // The promoter's base state(s). Absent → empty.
    val base_states: List<String> = emptyList(),
    // The ArcGIS key from the server config. Absent → empty.
    val esri_key: String = "",
    // The Google Maps/Places key from the server config. Absent → empty.
    val gmaps_key: String = "",
    // Version of the jurisdiction bundle set this config assumes; 0 when absent.
    val jurisdictions_version: Long = 0,
    // The contractor profile block; null when absent.
    val contractor: ContractorOut? = null,
    // The org's section toggles, keyed by feature id. Absent → empty.
    val features: Map<String, Boolean> = emptyMap(),
    // The office role; null when absent.
    val office: OfficeRoleOut? = null,
)
