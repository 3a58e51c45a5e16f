/*
 * Serializable enrollment result pairing a device token with a DeviceOut; both fields required.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class TruckEnrollOut(val device_token: String, val device: DeviceOut)
