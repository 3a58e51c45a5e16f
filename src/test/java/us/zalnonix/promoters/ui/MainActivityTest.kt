/*
 * Drives the shift screen end to end under Robolectric against a StubServer that stands in for the
 * office. Each test first calls onShift() from ShiftScreenFixture, which signs in, takes job 1,
 * opens MainActivity and starts LocationService. It then acts through buttons, sheets and dialogs,
 * feeds GPS fixes with fix(), and pushes local data with sync(). Results are checked in three
 * places: on screen, in prefs and the Room DAO, and in the stub's state() JSON. The sheet() helper
 * waits for a tagged fragment to be attached and laid out before a test reaches into its views.
 */
package us.zalnonix.promoters.ui

import android.content.DialogInterface
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import us.zalnonix.promoters.R
import us.zalnonix.promoters.StubServer
import us.zalnonix.promoters.data.JurisdictionStore
import us.zalnonix.promoters.location.LocationService

/** The shift screen as JobsActivity starts it for a taken job (ShiftScreenFixture). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ShiftScreenFixture() {
    private inline fun <reified T : Fragment> sheet(act: MainActivity, tag: String): T {
        // The safe cast keeps waiting while the tag is missing or held by another fragment type,
        // and the view check waits until onCreateView has run, since requireView() throws before
        // that.
        idleUntil("$tag sheet") { (act.supportFragmentManager.findFragmentByTag(tag) as? T)?.view != null }
        // The wait above has already seen a T with a view under this tag, so this plain cast finds
        // the same fragment.
        return act.supportFragmentManager.findFragmentByTag(tag) as T
    }

    @Test fun startsAShiftFromATakenJobAndEndsIt() = StubServer().use { s ->
        val act = onShift().get()
        val sid = app.prefs.currentShiftId!!
        // The shift row the screen opened is tied to job 1, the job onShift() requested.
        assertEquals(1, runBlocking { app.db.dao().shift(sid) }!!.jobId)
        assertTrue(shadowOf(act.window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))

        // Ending the shift goes through a confirmation dialog, and only its positive button ends
        // it.
        act.b.shiftButton.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Ending the shift stops LocationService, which shows up as a stop request on the
        // application shadow.
        idleUntil("tracking stops") { shadowOf(app).nextStoppedService?.component?.className == LocationService::class.java.name }
        // The controller is destroyed here and nulled, so release() in the fixture does not
        // destroy it a second time.
        tracking!!.destroy(); tracking = null
        idleUntil("off shift") { act.b.shiftButton.text == "Start shift" }
        assertNull(app.prefs.currentShiftId)
        assertTrue(!shadowOf(act.window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        // off shift the screen still follows the GPS, without recording
        fix(40.2700, -76.8800)
        // fix() defaults to 5 m accuracy, and 5 m is about 16.4 ft, which rounds to the shown 16.
        idleUntil("gps off shift") { act.b.gps.text == "GPS ±16 ft · no shift" }
        sync()
        // Shifts in the stub are keyed by the local shift id, so the synced end time shows that
        // the server got the close.
        assertTrue(s.state().getJSONObject("shifts").getJSONObject(sid).getString("ended_at").isNotBlank())
    }

    @Test fun mapCarriesTheShowsLayersAndTheTruck() = StubServer().use {
        val act = onShift().get()
        val style = act.map!!.style!!
        for (id in listOf(MapStyle.TRAFFIC_LAYER, MapStyle.HOT_LAYER, MapStyle.ZONE_LAYER, MapStyle.RING_LAYER, "signs", "crew", "truck"))
            // The layer id is the assertion message, so a failure names the missing layer.
            assertTrue(id, style.getLayer(id) != null)
        // The ring features are expected in exactly this order of their kind property.
        assertEquals(listOf("bonus", "full", "max"),
            (source(act, MapStyle.RING_SOURCE) as FeatureCollection).features()!!.map { it.getStringProperty("kind") })
        fix(40.2700, -76.8800)
        // The truck source is polled until the first fix turns its data into a single Feature.
        idleUntil("truck marker") { source(act, "truck") is org.maplibre.geojson.Feature }
        val truck = (source(act, "truck") as org.maplibre.geojson.Feature).geometry() as Point
        assertEquals(40.27, truck.latitude(), 1e-9)
    }

    @Test fun mapSettingsFromTheAccountSheetReloadTheStyle() = StubServer().use {
        val act = onShift().get()
        // The style starts without the light background, so the later check shows the setting took
        // effect.
        assertTrue(!act.map!!.style!!.json.contains(BaseStyle.BG_LIGHT))
        act.b.more.performClick()
        sheet<AccountSheet>(act, "account").requireView().findViewById<Button>(R.id.mapSettings).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // Finds the first view in the dialog whose text contains t; first() throws if nothing
        // matches.
        fun byText(t: String) = ArrayList<View>().also { d.window!!.decorView.findViewsWithText(it, t, View.FIND_VIEWS_WITH_TEXT) }.first()
        byText("Light map (not dark)").performClick()
        d.findViewById<RadioButton>(101)!!.performClick()                 // "Big" roads
        // The Pink label sits in a row whose first child is an icon preview; a click on the row's
        // parent picks the colour.
        val pink = byText("Pink").parent as LinearLayout
        assertNotNull((pink.getChildAt(0) as ImageView).drawable)
        (pink.parent as View).performClick()
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The style reloads asynchronously, so the test polls until the new JSON carries the light
        // background.
        idleUntil("light style") { act.map!!.style?.json?.contains(BaseStyle.BG_LIGHT) == true }
        // The traffic layer must be added again after the style reload.
        assertTrue(act.map!!.style!!.getLayer(MapStyle.TRAFFIC_LAYER) != null)
        assertTrue(app.prefs.mapLight)
        // Both sides are pairs, so the pref (Float) and BaseStyle.roadScale (Double) must each be
        // 1.5 and of these types.
        assertEquals(1.5f to 1.5, app.prefs.roadScale to BaseStyle.roadScale)
        assertEquals("car_pink", app.prefs.vehicleIcon)
    }

    @Test fun signingOutFromTheAccountSheetEndsTheShift() = StubServer().use {
        val act = onShift().get()
        act.b.more.performClick()
        sheet<AccountSheet>(act, "account").requireView().findViewById<Button>(R.id.signOut).performClick()
        // The confirmation dialog may appear only after the looper runs, so the test waits for it
        // to show.
        idleUntil("asks first") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("signed out") { act.isFinishing }
        // Signing out finishes the screen and starts LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        assertNull(app.prefs.currentShiftId)
        assertTrue(!app.prefs.isLoggedIn)
    }

    @Test fun whoLineOpensTheProfile() = StubServer().use {
        val act = onShift().get()
        act.b.who.performClick()
        val v = sheet<ProfileSheet>(act, "profile").requireView()
        // FIND_VIEWS_WITH_TEXT matches by containment and ignores case, so this finds the name
        // however the sheet capitalises it.
        assertTrue(ArrayList<View>().also { v.findViewsWithText(it, "CASEY CONTRACTOR", View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty())
    }

    @Test fun fixesMoveTheGpsLineAndAreStoredAsPositions() = StubServer().use {
        val act = onShift().get()
        fix(40.2700, -76.8800, 5f)
        idleUntil("gps line") { act.b.gps.text == "GPS ±16 ft" }
        fix(40.2710, -76.8790, 10f)
        // 10 m of accuracy is about 32.8 ft, shown as 33.
        idleUntil("gps line moves") { act.b.gps.text == "GPS ±33 ft" }
        val sid = app.prefs.currentShiftId!!
        // Positions are written off the main thread, so the test waits for both rows before
        // reading them in order.
        idleUntil("positions stored") { runBlocking { app.db.dao().positionsForShift(sid) }.size == 2 }
        assertEquals(listOf(40.27, 40.271), runBlocking { app.db.dao().positionsForShift(sid) }.map { it.lat })
    }

    @Test fun queueLineCountsWhatIsUnsentAndEmptiesAfterSync() = StubServer().use {
        val act = onShift().get()
        fix(40.2700, -76.8800); fix(40.2710, -76.8790)
        // Each fix is one unsent position; two fixes make the count 2.
        idleUntil("queue counts the fixes") { act.b.queue.text == "2 GPS pts to send" }
        sync()
        idleUntil("queue empties") { act.b.queue.text == "Synced" }
    }

    @Test fun chatBadgeCountsNewMessagesAndOpensTheChat() = StubServer().use {
        // a crew mate posts to the team chat before the shift starts
        app.prefs.sessionToken = app.api.login("sam", "sam-pass-1").session_token
        // A second account posts to the show's chat first; onShift() then replaces the session
        // token with the contractor's own.
        app.api.postFeed(UUID.randomUUID().toString(), "chat", "Anyone near the Expo?", showId = 1)
        val act = onShift().get()
        // The badge counts only messages from others, here the one post above.
        idleUntil("chat badge") { act.b.chat.text == "💬 1" }
        act.b.chat.performClick()
        assertEquals(ChatActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test fun fuelStopWithAReceiptPhotoIsSavedAndSynced() = StubServer().use { s ->
        val act = onShift().get()
        act.b.fuel.performClick()
        val v = sheet<FuelSheet>(act, "fuel").requireView()
        v.findViewById<Button>(R.id.photo).performClick()
        // The photo file holds plain text, and the receipt reader takes the total 45.67 and 12.345
        // gallons from it.
        takePhoto(act, "SHELL\n12.345 GAL\nTOTAL $45.67\n")
        idleUntil("receipt read") { v.findViewById<TextView>(R.id.photoStatus).text.startsWith("Receipt read") }
        assertEquals("45.67", v.findViewById<EditText>(R.id.total).text.toString())
        assertEquals("", v.findViewById<EditText>(R.id.odometer).text.toString())   // not on the receipt: typed in
        v.findViewById<EditText>(R.id.odometer).setText("45210")
        v.findViewById<Button>(R.id.save).performClick()
        gone(act, "fuel")
        // single() also asserts that exactly one unsynced fuel stop exists and throws on none or
        // several.
        val stop = runBlocking { app.db.dao().unsyncedFuelStops() }.single()
        sync()
        val stub = s.state()
        assertEquals(12.345, stub.getJSONObject("fuel_stops").getJSONObject(stop.id).getDouble("gallons"), 1e-9)
        // The receipt photo is uploaded under the stop's photoId.
        assertTrue(stub.getJSONObject("photos").has(stop.photoId))
    }

    @Test fun shortBundleIsReportedAndLowersTheTarget() = StubServer().use { s ->
        val shift = onShift()
        // get() returns the controller's current activity, which after recreate() is a new
        // instance.
        shift.get().b.shortBundle.performClick()
        sheet<ShortfallSheet>(shift.get(), "shortfall").requireView().findViewById<Button>(R.id.photo).performClick()
        // the screen is recreated while the camera app is open, and the photo still reaches the sheet
        val act = takePhoto(shift.get(), "the bundle") { shift.recreate().get() }
        // The shortfall sheet is found again on the recreated screen, showing it survived the
        // recreation.
        val v = sheet<ShortfallSheet>(act, "shortfall").requireView()
        v.findViewById<EditText>(R.id.count).setText("2")
        v.findViewById<Button>(R.id.save).performClick()
        gone(act, "shortfall")
        // The progress text is the assertion message, so a failure shows the actual line.
        assertTrue(act.b.progress.text.toString(), act.b.progress.text.startsWith("Yard 0 / 6"))
        sync()
        // Only one shortfall is expected, so the first key in the stub's map is taken.
        val short = s.state().getJSONObject("shortfalls").let { it.getJSONObject(it.keys().next()) }
        assertEquals("short", short.getString("reason")); assertEquals(2, short.getInt("count"))
        assertTrue(s.state().getJSONObject("photos").has(short.getString("photo_id")))
    }

    @Test fun placeLineOpensTheCityAndAnIssueIsReported() = StubServer().use { s ->
        val act = onShift().get()
        // Jurisdiction data is loaded before the fix, so the place line can name the city at once.
        runBlocking { JurisdictionStore.refresh(app) }
        fix(40.2700, -76.8800)
        idleUntil("place line") { act.b.place.text.startsWith("Harrisburg · ✓ Friendly") }
        act.b.place.performClick()
        sheet<JurisdictionSheet>(act, "jurisdiction").requireView().findViewById<Button>(R.id.report).performClick()
        val v = sheet<IssueSheet>(act, "issue").requireView()
        // The police option is sent as the kind police_stop.
        v.findViewById<View>(R.id.kPolice).performClick()
        v.findViewById<EditText>(R.id.note).setText("Stopped on Front St, told to move two signs")
        v.findViewById<Button>(R.id.save).performClick()
        gone(act, "issue")
        sync()
        val issue = s.state().getJSONObject("issues").let { it.getJSONObject(it.keys().next()) }
        assertEquals("pa-harrisburg", issue.getString("jurisdiction_id")); assertEquals("police_stop", issue.getString("kind"))
    }

    @Test fun statusAndStatsSheetsShowTheStubsNumbers() = StubServer().use {
        val act = onShift().get()
        fix(40.2700, -76.8800)
        act.b.fuel.performClick()
        sheet<FuelSheet>(act, "fuel").requireView().run {
            // The entries are typed here rather than read from a photo; the $38.50 total returns
            // as 3850 cents in the stats check below.
            findViewById<EditText>(R.id.gallons).setText("10"); findViewById<EditText>(R.id.total).setText("38.50")
            findViewById<EditText>(R.id.odometer).setText("41000"); findViewById<Button>(R.id.save).performClick()
        }
        gone(act, "fuel")
        sync()
        // The stats come from the office after sync, so the sheets' text can be compared with the
        // same numbers.
        val stats = app.api.myStats(app.prefs.currentShowId, app.prefs.currentShiftId)

        act.b.status.performClick()
        val status = sheet<StatusSheet>(act, "status").requireView()
        // The sheet fills from a network call, so the test waits for the show pay line before
        // reading today's figure.
        idleUntil("status shows the office's pay") { status.findViewById<TextView>(R.id.show).text.contains("Sign pay this show: ") }
        assertTrue(status.findViewById<TextView>(R.id.today).text.contains("${Money.usd(stats.shift!!.points)} today"))
        status.findViewById<Button>(R.id.close).performClick()
        gone(act, "status")

        act.b.stats.performClick()
        val tiles = sheet<StatsSheet>(act, "stats").requireView()
        idleUntil("stats tiles") { tiles.findViewById<android.widget.GridLayout>(R.id.tiles).childCount > 0 }
        // Each tile's TextViews are joined with spaces, so a tile's label and value make one
        // string to search.
        val shown = tiles.findViewById<android.widget.GridLayout>(R.id.tiles).let { g ->
            (0 until g.childCount).map { i -> (g.getChildAt(i) as android.view.ViewGroup).let { c -> (0 until c.childCount).joinToString(" ") { (c.getChildAt(it) as TextView).text } } }
        }
        // The combined tile must show the shift's sign pay plus the 3850 cents of fuel entered
        // above.
        assertTrue(shown.toString(), "Signs + gas ${Money.usd(stats.shift!!.sign_cents)} + ${Money.usd(3850)}" in shown)
        assertTrue(tiles.findViewById<TextView>(R.id.job).text.startsWith("Job: #1 placement"))
    }

    @Test fun aSessionTheOfficeNoLongerTakesEndsTheShiftAndSignsOut() = StubServer().use {
        val shift = onShift()
        // The stub does not recognise this token, so the next authenticated call fails.
        app.prefs.sessionToken = "revoked"
        // Pausing and resuming makes the screen check in again, which meets the refused session.
        shift.pause().resume()
        idleUntil("sent to sign-in") { shift.get().isFinishing }
        // Every started activity is read until none is left, because others may have been started
        // before LoginActivity.
        assertTrue(generateSequence { shadowOf(shift.get()).nextStartedActivity }
            .any { it.component?.className == LoginActivity::class.java.name })
        assertNull(app.prefs.currentShiftId)
        assertTrue(!app.prefs.isLoggedIn)
    }
}
