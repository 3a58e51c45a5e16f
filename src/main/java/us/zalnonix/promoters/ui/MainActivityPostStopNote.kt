package us.zalnonix.promoters.ui

import us.zalnonix.promoters.rules.Rules
import us.zalnonix.promoters.sync.FeedSync
import us.zalnonix.promoters.sync.SyncScheduler
import us.zalnonix.promoters.ui.MainActivity.Cand

/**
 * Post a stop's note to the feed, then schedule a sync soon. The spot id is sent only when positive.
 */
internal suspend fun MainActivity.postStopNote(text: String, me: Rules.Fix?, i: Int, c: Cand) {
    // i is zero-based, so index 0 posts as stop 1. A null fix sends no coordinates.
    FeedSync.post(app, "stop", text, lat = me?.lat, lon = me?.lon, stop = i + 1, spotId = c.spotId.takeIf { it > 0 })
    SyncScheduler.soon(app)
}
