/*
 * Runs the feed sync, then restores the current show's signs if a positive show id is set; each
 * step's failure is swallowed.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.sync.FeedSync
import us.zalnonix.promoters.sync.SyncWorker

internal suspend fun MainActivity.syncAll() {
    runCatching { FeedSync.sync(app) }
    if (app.prefs.currentShowId > 0) runCatching { SyncWorker.restoreShowSigns(app, app.prefs.currentShowId) }
}
