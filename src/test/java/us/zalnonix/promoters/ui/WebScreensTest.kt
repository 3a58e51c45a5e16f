/*
 * Opens the two server-page screens, Street View and the route simulator, from a bare host
 * activity and checks what their WebViews load. web() builds the started screen and takes the
 * WebView as the first child of its content view. The Street View test fetches the loaded URL from
 * the stub itself. The simulator test checks that the "BKApp" bridge hands out the session token
 * only after a page from the app's own server starts.
 */
package us.zalnonix.promoters.ui

import android.view.ViewGroup
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import us.zalnonix.promoters.App
import us.zalnonix.promoters.StubServer

/** The server pages shown in a WebView (Street View of a spot, the route simulator), against the office stand-in. */
@RunWith(RobolectricTestRunner::class)
class WebScreensTest {
    private val app get() = App.instance
    /**
     * A plain activity serves only as the context from which the two screens' open helpers start
     * them.
     */
    private val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()

    private fun web(started: android.content.Intent, cls: Class<out android.app.Activity>): WebView {
        assertEquals(cls.name, started.component!!.className)
        val act = Robolectric.buildActivity(cls, started).setup().get()
        return act.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    }

    @Test fun streetViewLoadsTheStubsPageForASpot() = StubServer().use {
        // spot 101 of zone West Shore: the road point and the sign
        StreetViewActivity.open(host, 40.2494, -76.9083, 40.2493, -76.9081, "Market St")
        val url = shadowOf(web(shadowOf(host).nextStartedActivity, StreetViewActivity::class.java)).lastLoadedUrl
        // The loaded URL is fetched directly from the stub to confirm it serves a 200 page naming
        // the road.
        val c = URL(url).openConnection() as HttpURLConnection
        assertEquals(200, c.responseCode)
        assertTrue(c.inputStream.reader().readText().contains("Market St: "))
    }

    @Test fun simulatorPageGetsTheBkAppBridge() = StubServer().use { s ->
        app.prefs.sessionToken = app.api.contractorLogin("5555550100", "contract-pass-1", "Pixel 8").session_token
        SimulatorActivity.open(host, 1, "Job 1")
        val web = web(shadowOf(host).nextStartedActivity, SimulatorActivity::class.java)
        assertEquals("${s.url}/app/sim/1", shadowOf(web).lastLoadedUrl)
        val bridge = shadowOf(web).getJavascriptInterface("BKApp") as SimulatorActivity.Bridge
        // the tokens go only to a page of the app's own server
        shadowOf(web).webViewClient.onPageStarted(web, "https://elsewhere.example/app/sim/1", null)
        assertEquals("", bridge.sessionToken())
        shadowOf(web).webViewClient.onPageStarted(web, shadowOf(web).lastLoadedUrl, null)
        assertEquals(app.prefs.sessionToken, bridge.sessionToken())
    }
}
