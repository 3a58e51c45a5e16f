/*
 * Device record nested inside the login response.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

/**
 * Fields missing from the input take the defaults below: kind becomes truck and both flags become
 * false.
 */
@Serializable
data class DeviceOut(
    val id: Int,
    val label: String,
    val kind: String = "truck",
    val track_always: Boolean = false,
    val watch: Boolean = false,
)
