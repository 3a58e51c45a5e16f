package us.zalnonix.promoters.ui

import us.zalnonix.promoters.sync.SyncWorker

// Restores the current show's signs when a shift starts.
internal suspend fun MainActivity.restoreShiftSigns() {
    // Uses whatever show id prefs hold when this runs.
    SyncWorker.restoreShowSigns(app, app.prefs.currentShowId, true)
}
