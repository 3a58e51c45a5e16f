package us.zalnonix.promoters.ui

/** Sends a "pace" diagnostic message to the API. */
internal suspend fun MainActivity.diagPace(msg: String) { app.api.diag("pace", msg) }
