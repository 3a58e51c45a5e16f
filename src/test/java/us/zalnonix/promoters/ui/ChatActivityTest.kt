/*
 * A contractor sends a chat message from ChatActivity, and the office reads and answers it through
 * StubServer's web pages. The answer comes back with an unread count that clears once its thread
 * tab is opened. form posts as a browser would and returns the connection, so the caller can read
 * its status, headers or body. until polls while idling the main looper.
 */
package us.zalnonix.promoters.ui

import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import us.zalnonix.promoters.App
import us.zalnonix.promoters.StubServer
import us.zalnonix.promoters.data.FeedRow
import us.zalnonix.promoters.sync.FeedSync

/** A contractor's chat with the office, against the office stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    /**
     * Polls for up to 20 s, idling the main looper between tries.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    // A form post to the office's web pages; the answer's body, or its session cookie.
    private fun form(url: String, body: String, cookie: String? = null): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so a login answer's Set-Cookie header stays readable on
            // this connection.
            requestMethod = "POST"; doOutput = true; instanceFollowRedirects = false
            cookie?.let { setRequestProperty("Cookie", it) }
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            outputStream.use { it.write(body.toByteArray()) }
            // Reading responseCode sends the request and waits for the answer before the
            // connection is returned.
            responseCode
        }

    @Test fun sendsAMessageAndReadsTheOfficeReply() = StubServer().use { s ->
        val app = App.instance
        val out = app.api.contractorLogin("5555550100", "contract-pass-1", "Robolectric")
        app.prefs.deviceToken = out.device_token; app.prefs.sessionToken = out.session_token
        app.prefs.promoterId = out.promoter.id; app.prefs.promoterName = out.promoter.name
        val a = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        // Waits until both thread tabs are in place before typing.
        until { a.b.threads.tabCount == 2 }
        fun shows(text: String) = a.rows.any { it is FeedRow && it.text == text }

        a.b.input.setText("West Shore done, 8 signs up")
        a.b.send.performClick()
        until { shows("West Shore done, 8 signs up") }
        // Keeps only the name=value part of the session cookie for the office's later requests.
        val office = form("${s.url}/login", "user=office&password=office-pass-1").getHeaderField("Set-Cookie").substringBefore(";")
        val page = (URL("${s.url}/admin/chat?t=0").openConnection() as HttpURLConnection)
            .apply { setRequestProperty("Cookie", office) }.inputStream.reader().readText()
        assertTrue(page.contains("West Shore done, 8 signs up"))

        // The office answers in the contractor's own thread; the chat service's poll brings it in.
        val tab = a.b.threads.getTabAt(1)!!
        // The tab's tag serves as the thread id in the reply URL.
        form("${s.url}/admin/chat/${tab.tag}/reply", "text=Thanks+Casey", office)
        // Syncs at once instead of waiting for the poll.
        runBlocking { FeedSync.sync(app) }
        // The label carries the unread count while the reply is unseen.
        until { tab.text == "Office · 1" }
        tab.view.performClick()
        // Opening the tab shows the reply and drops the count from the label.
        until { shows("Thanks Casey") && tab.text == "Office" }
        // Nothing is left unseen locally, and the server's thread shows no unread messages either.
        assertTrue(runBlocking { app.db.dao().unseenByThread().first() }.isEmpty())
        assertEquals(0, app.api.threads().single().unread)
    }
}
