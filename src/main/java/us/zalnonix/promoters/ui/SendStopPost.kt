/*
 * Posts a "stop" entry through FeedSync to the open thread with the fix's coordinates, if any, and
 * the stop rank and spot id from the first two parts of stop.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.rules.Rules
import us.zalnonix.promoters.sync.FeedSync

internal suspend fun ChatActivity.sendStopPost(text: String, fix: Rules.Fix?, stop: Triple<Int, Int, String>) {
    FeedSync.post(app, "stop", text, lat = fix?.lat, lon = fix?.lon, threadId = cur,
        stop = stop.first, spotId = stop.second)
}
