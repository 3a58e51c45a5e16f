/*
 * Drives AdminActivity, the office console's WebView host, after an office sign-in against
 * StubServer. console signs in and starts the activity through AdminActivity.open. fetch repeats
 * the WebView's request by hand with the cookies CookieManager holds, because Robolectric's
 * WebView records URLs without loading them. idleFor waits for results posted from background
 * calls. The tests cover the first page and tab switching, what an expired office session does,
 * and the view-as list that opens the jobs board as a chosen promoter.
 */
package us.zalnonix.promoters.ui

import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import us.zalnonix.promoters.App
import us.zalnonix.promoters.R
import us.zalnonix.promoters.StubServer

/** The office console as a staff user with office rights opens it, against the office stand-in. */
@RunWith(RobolectricTestRunner::class)
class AdminActivityTest {
    /**
     * A getter, so each use reads App.instance afresh instead of holding one captured at
     * construction.
     */
    private val app get() = App.instance

    /** Office sign-in as the account sheet does it, then the console as AdminActivity.open starts it. */
    private fun console(): AdminActivity {
        // The office session stored here is what the console later puts into the pa_session
        // cookie.
        app.prefs.setOffice(app.api.officeLogin("office", "office-pass-1"))
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        AdminActivity.open(host)
        val started = shadowOf(host).nextStartedActivity
        // Checked by class name so the test fails early if open starts anything else.
        assertEquals("us.zalnonix.promoters.ui.AdminActivity", started.component!!.className)
        return Robolectric.buildActivity(AdminActivity::class.java, started).setup().get()
    }

    /** The request the WebView would make: its own cookies for the URL, redirects not followed. */
    private fun fetch(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        // Redirects stay visible, so an expired session shows up as the server's 303 instead of
        // the page it points to.
        instanceFollowRedirects = false
        setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url))
    }

    /** Idles the main looper until [get] has an answer (posted from a background call). */
    private fun <T : Any> idleFor(get: () -> T?): T {
        // Ten-second limit; get is tried before the first idle, so an answer that is already there
        // returns at once.
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            get()?.let { return it }
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    @Test fun staffOpensTheConsoleOnTheBoardAndSwitchesTabs() = StubServer().use { s ->
        val act = console()
        val web = act.findViewById<WebView>(R.id.web)
        // The console opens on the board tab.
        assertEquals("${s.url}/admin/board", shadowOf(web).lastLoadedUrl)
        // The office token sits in a pa_session cookie for the server's URL.
        assertTrue(CookieManager.getInstance().getCookie(s.url).contains("pa_session=${app.prefs.officeToken}"))
        fetch(shadowOf(web).lastLoadedUrl).run {
            assertEquals(200, responseCode)
            assertTrue(inputStream.reader().readText().contains("<title>Board</title>"))
        }
        // Picking the jobs tab in the bottom bar loads that tab's admin page in the same WebView.
        act.findViewById<BottomNavigationView>(R.id.nav).selectedItemId = R.id.nav_jobs
        assertEquals("${s.url}/admin/jobs", shadowOf(web).lastLoadedUrl)
    }

    @Test fun expiredOfficeSessionLeadsBackToSignIn() = StubServer().use { s ->
        val act = console()
        val web = act.findViewById<WebView>(R.id.web)
        // Logging out on the server leaves the cookie as it was, so the next page request carries
        // a session the server no longer knows.
        app.api.officeLogout() // the server no longer knows the session
        val c = fetch(shadowOf(web).lastLoadedUrl)
        assertEquals(303, c.responseCode)
        // Location may be relative, so it is resolved against the server URL.
        val login = URL(URL(s.url), c.getHeaderField("Location")).toString()
        // A hand-built redirect request to the login page, as the WebView would hand it to its
        // client.
        val redirect = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(login)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Returning true means the client takes over this navigation: the office state is cleared,
        // MainActivity starts and the console finishes.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, redirect))
        assertFalse(app.prefs.isOffice)
        assertEquals("us.zalnonix.promoters.ui.MainActivity", shadowOf(act).nextStartedActivity.component!!.className)
        assertTrue(act.isFinishing)
    }

    @Test fun viewAsListsThePromotersAndOpensJobsAsOne() = StubServer().use {
        val act = console()
        act.findViewById<BottomNavigationView>(R.id.nav).selectedItemId = R.id.nav_more
        // The More tab opens a dialog instead of a page; its last item is the view-as entry.
        val more = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(more.listView).performItemClick(more.listView.count - 1) // "View the app as a contractor…"
        // The promoter list comes from a background call, so the wait is for any dialog other than
        // the More one.
        val list = (idleFor { ShadowDialog.getLatestDialog().takeIf { it !== more } } as AlertDialog).listView
        // Each adapter item's toString is a promoter's display name.
        val names = (0 until list.count).map { list.adapter.getItem(it).toString() }
        assertTrue(names.toString(), names.containsAll(listOf("Olivia Office", "Sam Staff", "Casey Contractor")))
        // Choosing a promoter starts JobsActivity and stores that promoter's name as viewAsName.
        shadowOf(list).performItemClick(names.indexOf("Casey Contractor"))
        val next = idleFor { shadowOf(act).nextStartedActivity }
        assertEquals("us.zalnonix.promoters.ui.JobsActivity", next.component!!.className)
        assertEquals("Casey Contractor", app.prefs.viewAsName)
    }
}
