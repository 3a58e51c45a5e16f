package us.zalnonix.promoters.ui

/** Asks the server to release the road held for the current show. */
internal suspend fun MainActivity.releaseTerritoryRoad() {
    // Nothing is caught here, so any failure reaches the caller.
    app.api.releaseRoad(app.prefs.currentShowId)
}
