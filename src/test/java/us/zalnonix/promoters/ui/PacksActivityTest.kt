package us.zalnonix.promoters.ui

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import us.zalnonix.promoters.App
import us.zalnonix.promoters.R
import us.zalnonix.promoters.StubServer

/** Work packs, opened as the account sheet opens them: a pack downloads and shows installed. */
@RunWith(RobolectricTestRunner::class)
class PacksActivityTest {
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    @Test fun downloadsAPackAndShowsItInstalled() = StubServer().use {
        val app = App.instance
        val out = app.api.contractorLogin("5555550100", "contract-pass-1", "Robolectric")
        app.prefs.deviceToken = out.device_token; app.prefs.sessionToken = out.session_token
        val a = Robolectric.buildActivity(PacksActivity::class.java, Intent(app, PacksActivity::class.java)).setup().get()
        val list = a.findViewById<ListView>(R.id.list)
        until { list.adapter.count > 0 }
        fun row() = list.adapter.getView(0, null, list)
        row().findViewById<Button>(R.id.action).also { assertTrue(it.text == "Download") }.performClick()
        until { row().findViewById<TextView>(R.id.detail).text.startsWith("Installed") }
        assertTrue(row().findViewById<Button>(R.id.action).text == "Delete")
    }
}
