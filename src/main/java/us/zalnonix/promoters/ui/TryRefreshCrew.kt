package us.zalnonix.promoters.ui

/** Refreshes the crew, ignoring any failure. */
internal suspend fun MainActivity.tryRefreshCrew() {
    // runCatching catches every Throwable, cancellation included, so nothing propagates.
    runCatching { refreshCrew() }
}
