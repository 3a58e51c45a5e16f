/*
 * Posts an achievement line with the name and sign count to the crew's feed thread.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.sync.FeedSync

suspend fun MainActivity.postAchievement(name: String, n: Int) {
    FeedSync.post(
        app, "achievement", "hit $name — $n signs this shift",
        threadId = FeedSync.crewThread(app)
    )
}
