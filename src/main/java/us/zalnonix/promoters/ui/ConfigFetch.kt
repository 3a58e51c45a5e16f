// MainActivityFetchConfig.kt declares the public suspend twin; this private one is seen only in this file.
@file:Suppress("CONFLICTING_OVERLOADS")

package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.ConfigOut

/**
 * Not suspend, so the caller waits for the result on its own thread.
 */
private fun MainActivity.fetchConfig(): ConfigOut = app.api.config()
