package us.zalnonix.promoters.ui

import us.zalnonix.promoters.sync.SyncWorker

// Pulls the current show's signs again, forced.
private suspend fun MainActivity.restoreShowSigns() {
    // currentShowId is read from prefs at each call.
    SyncWorker.restoreShowSigns(app, app.prefs.currentShowId, true)
}
