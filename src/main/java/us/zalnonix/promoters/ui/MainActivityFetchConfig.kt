package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.ConfigOut

/** Loads the config from the office. */
suspend fun MainActivity.fetchConfig(): ConfigOut = app.api.config()
