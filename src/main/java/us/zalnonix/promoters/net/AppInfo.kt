/*
 * Serializable app version record; apk_url defaults to empty when absent.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable data class AppInfo(
    val version: String,
    val version_code: Int,
    val url: String,
    val apk_url: String = "",
)
