/*
 * Fetches the current config from the API without storing it anywhere.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.ConfigOut

suspend fun fetchConfig(activity: JobsActivity): ConfigOut = activity.app.api.config()
