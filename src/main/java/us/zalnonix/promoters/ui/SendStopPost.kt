/*
 * Posts a "stop" entry through FeedSync with the fix's coordinates, if any, and pillar and subtask
 * overrides from the first two parts of stop.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.rules.Rules
import us.zalnonix.promoters.sync.FeedSync

internal suspend fun ChatActivity.sendStopPost(text: String, fix: Rules.Fix?, stop: Triple<Int, Int, String>) {
    FeedSync.post(app, "stop", text, lat = fix?.lat, lon = fix?.lon, pillar = cur,
        overridePillar = stop.first, overrideSubtask = stop.second)
}
