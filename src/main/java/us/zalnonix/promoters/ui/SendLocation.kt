/*
 * Posts the note as a location item with the fix's latitude and longitude to thread activity.cur,
 * running on the IO dispatcher.
 */
package us.zalnonix.promoters.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.rules.Rules
import us.zalnonix.promoters.sync.FeedSync

suspend fun sendLocation(activity: ChatActivity, note: String, fix: Rules.Fix) = withContext(Dispatchers.IO) {
    FeedSync.post(activity.app, "location", note, lat = fix.lat, lon = fix.lon, threadId = activity.cur)
}
