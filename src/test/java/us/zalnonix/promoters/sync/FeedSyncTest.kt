package us.zalnonix.promoters.sync

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import us.zalnonix.promoters.App
import us.zalnonix.promoters.StubServer

/** Team chat through FeedSync against the office stand-in, with the seed's staff promoter sam as the other side. */
@RunWith(RobolectricTestRunner::class)
class FeedSyncTest {
    private val app = App.instance
    private val dao = app.db.dao()

    // sam on his own device: the api with his session for the length of [block]
    private fun <T> asSam(block: () -> T): T {
        val p = app.prefs
        val (dev, ses) = p.deviceToken to p.sessionToken
        p.deviceToken = ""
        p.sessionToken = app.api.login("sam", "sam-pass-1").session_token
        return try { block() } finally { p.deviceToken = dev; p.sessionToken = ses }
    }

    @Test fun postsReachOthersAndTheirReplyIsUnseenOnce() = StubServer().use {
        signIn(app)
        runBlocking {
            FeedSync.post(app, "chat", "Out of signs on Hershey Road")
            assertEquals(listOf("Out of signs on Hershey Road"), asSam { app.api.feed().map { it.text } })
            asSam { app.api.postFeed("sam-1", "chat", "Bringing ten more") }
            // a reply sent before syncing must not hide sam's older message
            FeedSync.post(app, "chat", "Thanks")
            FeedSync.sync(app)
            assertEquals(1, dao.unseenFeed().first())
            dao.markFeedSeen()                                          // the chat screen was opened
            FeedSync.sync(app)
            assertEquals(0, dao.unseenFeed().first())
            assertEquals(listOf("Out of signs on Hershey Road", "Bringing ten more", "Thanks"), dao.feedFor(0).first().map { it.text })
        }
    }
}
