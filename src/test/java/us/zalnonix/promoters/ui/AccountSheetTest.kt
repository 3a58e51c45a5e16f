/*
 * Opens AccountSheet inside a bare AppCompatActivity after a contractor sign-in and checks the
 * account details it shows. It then follows the packs button into PacksActivity and downloads the
 * first pack. until and the looper idling let background work post its results to the main thread
 * before each check.
 */
package us.zalnonix.promoters.ui

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import us.zalnonix.promoters.App
import us.zalnonix.promoters.R
import us.zalnonix.promoters.StubServer

/** The account sheet ("More") as the jobs board opens it, hosted in a plain activity. */
@RunWith(RobolectricTestRunner::class)
class AccountSheetTest {
    /**
     * Polls what for up to 20 s, draining the main looper between tries so callbacks posted from
     * background threads run; past the deadline, check throws.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /**
     * The idle lets the fragment transaction commit, so the sheet's view exists when it is looked
     * up by tag.
     */
    private fun open(): Pair<AppCompatActivity, View> {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        AccountSheet().show(host.supportFragmentManager, "account")
        shadowOf(Looper.getMainLooper()).idle()
        return host to host.supportFragmentManager.findFragmentByTag("account")!!.requireView()
    }

    @Test fun showsTheAccountAndItsPacksDownload() = StubServer().use {
        val app = App.instance
        val out = app.api.contractorLogin("5555550100", "contract-pass-1", "Robolectric")
        app.prefs.deviceToken = out.device_token; app.prefs.sessionToken = out.session_token
        app.prefs.promoterId = out.promoter.id; app.prefs.promoterName = out.promoter.name
        // The config is stored before the sheet opens, as after a real sign-in.
        app.prefs.config = app.api.config()
        val (host, v) = open()
        assertEquals("Casey Contractor", v.findViewById<TextView>(R.id.name).text)
        assertEquals("Contractor", v.findViewById<TextView>(R.id.kind).text)
        assertTrue(v.findViewById<TextView>(R.id.details).text.contains("Account: approved"))
        assertEquals(View.VISIBLE, v.findViewById<Button>(R.id.getPaid).visibility)

        v.findViewById<Button>(R.id.packs).performClick()
        // The packs button starts an activity; its intent is taken from the host and used to build
        // PacksActivity.
        val a = Robolectric.buildActivity(PacksActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val list = a.findViewById<ListView>(R.id.list)
        until { list.adapter.count > 0 }
        // Asks the adapter for a fresh row view each time, so every check sees the current state
        // rather than a stale view.
        fun row() = list.adapter.getView(0, null, list)
        row().findViewById<Button>(R.id.action).also { assertEquals("Download", it.text) }.performClick()
        // Waits until the download finishes and the row reads Installed, after which its action
        // offers Delete.
        until { row().findViewById<TextView>(R.id.detail).text.startsWith("Installed") }
        assertEquals("Delete", row().findViewById<Button>(R.id.action).text)
    }
}
