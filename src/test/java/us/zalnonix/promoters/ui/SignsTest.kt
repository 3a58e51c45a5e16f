/*
 * Drives the shift screen in MainActivity under Robolectric against StubServer, through placing a
 * sign, the refusal of one placed too close, the missing-compass case, deleting, and the pickup
 * flow. The helpers fake the phone's inputs. touch feeds a map press straight to MapLibre's
 * listener lists, circle plays the compass and camera for SweepActivity, and place chains a GPS
 * fix, the long-press, the quote, the circle photo and the confirm. Each test checks up to three
 * places in turn: the screen, the local database through app.db.dao(), and the server through
 * s.state() or stats() after sync() has pushed the local events.
 */
package us.zalnonix.promoters.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Instant
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import us.zalnonix.promoters.R
import us.zalnonix.promoters.StubServer
import us.zalnonix.promoters.net.FixIn
import us.zalnonix.promoters.net.SignEventIn
import us.zalnonix.promoters.net.SyncIn
import us.zalnonix.promoters.stubs.maplibre.ShadowGeoJsonSource
import us.zalnonix.promoters.sync.SyncWorker

/**
 * Placing, looking at, deleting and picking up signs on the shift screen, against the office
 * stand-in, with the seeded contractor on job 1 and GPS fixes fed through Android's location
 * provider (as MainActivityTest does). WorkManager is held still: the tests run SyncWorker themselves.
 */
@RunWith(RobolectricTestRunner::class)
class SignsTest : ShiftScreenFixture() {
    override val fixGapMs = 1_000L
    private val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)

    /**
     * The rotation-vector sensor is added before each test because SweepActivity reads headings
     * from it and the place sheet checks for it. The no-compass test removes it again to get the
     * refusal.
     */
    @Before fun addCompass() = shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(rotation)

    /** A finger on the map: MapLibre's gesture detector hands the point to the app's listeners. */
    private fun touch(act: MainActivity, lat: Double, lon: Double, long: Boolean = false) {
        // The detector is a private field of the MapView, so reflection is used to reach the exact
        // listener lists that a real gesture would walk. Every registered listener gets the point,
        // in list order.
        val g = ReflectionHelpers.getField<Any>(act.b.map, "mapGestureDetector")
        if (long) ReflectionHelpers.getField<List<MapLibreMap.OnMapLongClickListener>>(g, "onMapLongClickListenerList").forEach { it.onMapLongClick(LatLng(lat, lon)) }
        else ReflectionHelpers.getField<List<MapLibreMap.OnMapClickListener>>(g, "onMapClickListenerList").forEach { it.onMapClick(LatLng(lat, lon)) }
    }

    private fun sheet(act: MainActivity, tag: String): View {
        // Fragment transactions are committed asynchronously, so the test first waits for the
        // tagged fragment to exist and have a view. requireView would throw before that.
        idleUntil("$tag sheet") { act.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return act.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * findViewsWithText matches the visible label, and single() fails the test on no match or on
     * two buttons sharing that label.
     */
    private fun click(a: Activity, label: String) =
        ArrayList<View>().also { a.window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }.single().performClick()

    /** The circle photo: SweepActivity with the phone turned to face north, east, south and west, a frame each way. */
    private fun circle(act: MainActivity) {
        // This read takes the pending start off the shadow's queue, so a second read in the same
        // test would see the next start, not this one.
        val asked = shadowOf(act).nextStartedActivityForResult
        assertEquals(SweepActivity::class.java.name, asked.intent.component!!.className)
        val sweep = Robolectric.buildActivity(SweepActivity::class.java, asked.intent).setup().get()
        for (h in listOf(0.0, 90.0, 180.0, 270.0)) {
            // upright, camera level, facing h: a quarter turn about east, then h about up
            val s = sin(Math.toRadians(-h / 2)); val c = cos(Math.toRadians(-h / 2)); val a = sqrt(0.5)
            // The event carries the current elapsed-realtime timestamp so SweepActivity sees a
            // fresh reading for heading h. For h = 0, s = 0 and c = 1, which gives (0.707, 0, 0,
            // 0.707): the quarter turn about east alone, with the camera level and facing north.
            shadowOf(sweep.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(rotation, floatArrayOf((c * a).toFloat(), (s * a).toFloat(), (a * s).toFloat(), (c * a).toFloat()))
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
            // Each tap asks the camera for one frame. The loop repeats it for the four headings,
            // which is why place() then waits for "4 frames".
            click(sweep, "📷 Take this way")
            val cam = shadowOf(sweep).nextStartedActivityForResult
            val uri = cam.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
            // The camera app never runs, so the test writes a file itself at the path the app gave
            // in EXTRA_OUTPUT, under filesDir/photos. A RESULT_OK then reports a frame the app can
            // find.
            File(app.filesDir, "photos/${uri.lastPathSegment}").writeText("frame $h")
            shadowOf(sweep).receiveResult(cam.intent, Activity.RESULT_OK, null)
        }
        click(sweep, "Done")
        assertTrue(sweep.isFinishing)
        // The sweep's own result code and intent are handed back to MainActivity as the answer to
        // the request read above, which is what lets the place sheet show the circle as attached.
        shadowOf(act).receiveResult(asked.intent, shadowOf(sweep).resultCode, shadowOf(sweep).resultIntent)
    }

    /** Long-press at the truck, the office's quote ([quoted] looks at the sheet), a circle photo, Place sign: the new sign's id. */
    private fun place(act: MainActivity, lat: Double, lon: Double, quoted: (View) -> Unit = {}): String {
        // The fix is placed at the press point so the truck is 0 ft away, which the first test
        // asserts on the sheet.
        fix(lat, lon)
        touch(act, lat, lon, long = true)
        val v = sheet(act, "place")
        idleUntil("the office's quote") { v.text(R.id.points).endsWith("✓") }
        quoted(v)
        v.findViewById<Button>(R.id.circle).performClick()
        circle(act)
        idleUntil("circle attached") { v.text(R.id.photoStatus) == "Circle done — 4 frames" }
        assertTrue(v.findViewById<Button>(R.id.confirm).isEnabled)
        // Sign ids are recorded before the confirm so the new sign can be found by difference.
        // single() fails unless exactly one sign appeared.
        val before = act.signs.map { it.id }.toSet()
        v.findViewById<Button>(R.id.confirm).performClick()
        gone(act, "place")
        return act.signs.single { it.id !in before }.id
    }

    /**
     * Reads the server's counters for the current show and shift over the API, so they reflect
     * only what sync() has already sent.
     */
    private fun stats() = app.api.myStats(app.prefs.currentShowId, app.prefs.currentShiftId).show

    @Test fun aSignPlacedWithTheOfficesQuoteAndACirclePhotoShowsOnTheMapAndSyncsAccepted() = StubServer().use { s ->
        val act = onShift().get()
        val id = place(act, 40.2500, -76.9200) { v ->
            assertTrue(v.text(R.id.breakdown).endsWith("(exact — from the office)"))
            assertTrue(v.text(R.id.distance), v.text(R.id.distance).startsWith("0 ft from the truck"))
        }
        // The map never renders under Robolectric, so the test reads the data that
        // ShadowGeoJsonSource kept from the app's last update of the "signs" source.
        val onMap = Shadow.extract<ShadowGeoJsonSource>(act.map!!.style!!.getSourceAs<GeoJsonSource>("signs")).data as FeatureCollection
        assertEquals(listOf(id), onMap.features()!!.map { it.getStringProperty("id") })
        sync()
        // The local event for the new sign must carry the server's "accepted" status, which only a
        // completed sync() writes back.
        val placed = runBlocking { app.db.dao().eventsForShift(app.prefs.currentShiftId!!) }.single { it.signId == id }
        assertEquals("accepted", placed.serverStatus)
        val stub = s.state()
        assertEquals("placed", stub.getJSONObject("signs").getJSONObject(id).getString("status"))
        // Four photo ids reach the server, one for each heading frame taken in circle().
        assertEquals(4, stub.getJSONObject("signs").getJSONObject(id).getJSONArray("photo_ids").length())
        assertEquals(1, stats().signs)
    }

    @Test fun anotherPromotersSignFromTheFleetLeavesMyCountsAlone() = StubServer().use {
        // Sam, a staff promoter, puts a sign out on the same show.
        app.prefs.sessionToken = app.api.login("sam", "sam-pass-1").session_token
        val now = Instant.now().toString()
        app.api.sync(SyncIn(events = listOf(SignEventIn(id = "e-sam", sign_id = "s-sam", kind = "placed", shift_id = null, ts = now,
            fix = FixIn(40.2600, -76.9000, 5f, now), show_id = 1, pin_lat = 40.2600, pin_lon = -76.9000))))
        val act = onShift().get()
        // A forced restore of the show's signs pulls the other promoter's sign down without
        // waiting for the worker. The next lines then show the sign on the map while the earnings
        // and progress lines stay at zero.
        runBlocking { SyncWorker.restoreShowSigns(app, app.prefs.currentShowId, force = true) }
        idleUntil("sam's sign on the map") { act.signs.any { it.id == "s-sam" } }
        assertEquals("0 signs on this job · $0.00", act.b.earned.text.toString())
        assertTrue(act.b.progress.text.toString(), act.b.progress.text.startsWith("Yard 0 / 8"))
    }

    @Test fun aSignTooCloseToAnotherIsRefusedWithTheShowsSpacing() = StubServer().use {
        val act = onShift().get()
        place(act, 40.2500, -76.9200)
        sync()
        // about 110 ft north of it
        touch(act, 40.2503, -76.9200, long = true)
        val v = sheet(act, "place")
        idleUntil("refused") { v.text(R.id.distance).startsWith("⛔ ") }
        assertTrue(v.text(R.id.distance), v.text(R.id.distance).startsWith("⛔ Another sign is 109 ft away; this show keeps signs 200 ft apart."))
        assertTrue(!v.findViewById<Button>(R.id.confirm).isEnabled)
        fix(40.2503, -76.9200)                                             // the next fix keeps the refusal
        assertTrue(v.text(R.id.distance).startsWith("⛔ Another sign"))
        assertTrue(!v.findViewById<Button>(R.id.confirm).isEnabled)
        // The refused spot never reached the server, so its count stays at the one sign placed
        // first.
        assertEquals(1, stats().signs)
    }

    @Test fun theCirclePhotoIsRefusedOnAPhoneWithoutACompass() = StubServer().use {
        // With no rotation-vector sensor, tapping the circle button only shows a toast. The null
        // check below proves SweepActivity was never started.
        shadowOf(app.getSystemService(SensorManager::class.java)).removeSensor(rotation)
        val act = onShift().get()
        touch(act, 40.2500, -76.9200, long = true)
        sheet(act, "place").findViewById<Button>(R.id.circle).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This phone has no compass."))
        assertNull(shadowOf(act).nextStartedActivityForResult)
    }

    @Test fun aSignJustPlacedIsDeletedFromItsSheet() = StubServer().use { s ->
        val act = onShift().get()
        val id = place(act, 40.2500, -76.9200)
        idleUntil("the shift line counts it") { act.b.shiftLine.text.startsWith("Shift 1 ") }
        // A short tap on the sign opens its "sign" sheet, while a long press opens the "place"
        // sheet.
        touch(act, 40.2500, -76.9200)
        val v = sheet(act, "sign")
        idleUntil("delete offered") { v.findViewById<Button>(R.id.delete).visibility == View.VISIBLE }
        v.findViewById<Button>(R.id.delete).performClick()
        // Delete does not act at once but shows an AlertDialog, and only its positive button goes
        // on with the delete.
        idleUntil("asks first") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The local row turns "deleted" before any sync. The server's status changes only after
        // sync() below.
        idleUntil("deleted") { runBlocking { app.db.dao().sign(id) }?.status == "deleted" }
        idleUntil("the shift line no longer counts it") { act.b.shiftLine.text.startsWith("Shift 0 ") }
        sync()
        assertEquals("deleted", s.state().getJSONObject("signs").getJSONObject(id).getString("status"))
        assertEquals(0, stats().signs)
    }

    @Test fun pickupModePicksUpFromTheCardUndoesAndRecordsMissingWithTheFullSheet() = StubServer().use { s ->
        val placing = onShift()
        // The quoted hook ticks the banner type on the place sheet before confirming, so the
        // pickup pay shown later is for a banner.
        val id = place(placing.get(), 40.2500, -76.9200) { v -> v.findViewById<RadioButton>(R.id.typeBanner).isChecked = true }
        sync()
        // The placing screen is paused and stopped before a second MainActivity opens with the
        // "pickup" extra.
        placing.pause().stop()
        val act = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("pickup", true)).setup().get()
        fun stub() = s.state().getJSONObject("signs").getJSONObject(id).getString("status")

        // The pickup card must be showing and the current road stop must resolve to this sign.
        // getOrNull keeps an out-of-range roadStop from throwing while the road is still loading.
        idleUntil("the stop card at the loaded sign") { act.b.stopPicked.visibility == View.VISIBLE && act.road.getOrNull(act.roadStop)?.let(act::signAt)?.id == id }
        fix(40.2500, -76.9200)   // a fresh fix: the pickup gate refuses one older than 30 s
        act.b.stopPicked.performClick()
        idleUntil("picked up") { act.b.stopUndo.visibility == View.VISIBLE }
        sync()
        assertEquals("recovered", stub())
        act.b.stopUndo.performClick()
        // The undo is waited out both locally and on the server, so the later "missing" outcome
        // starts from a placed sign.
        idleUntil("undone") { runBlocking { app.db.dao().sign(id) }?.status == "placed" && s.state().getJSONObject("signs").getJSONObject(id).getString("status") == "placed" }
        idleUntil("the undone pickup no longer counts") { act.b.earned.text.startsWith("Picked up 0 ") }

        // A new fix and a plain tap open the full pickup sheet, whose missing button turns on only
        // once the sign is in reach.
        fix(40.2500, -76.9200)
        touch(act, 40.2500, -76.9200)
        val v = sheet(act, "pickup")
        idleUntil("in reach") { v.findViewById<Button>(R.id.missing).isEnabled }
        assertTrue(v.text(R.id.outcome).startsWith("Picked up pays $2.00 · missing pays $1.00"))
        v.findViewById<Button>(R.id.missing).performClick()
        gone(act, "pickup")
        // the banner pays what the sheet showed
        assertEquals(1, ArrayList<View>().also { act.window.decorView.findViewsWithText(it, "🎉 +$1.00 · sign gone", View.FIND_VIEWS_WITH_TEXT) }.size)
        sync()
        assertEquals("missing", stub())
        val show = stats()
        // After the undo, only "missing" counts: the server records 1 sign, 0 recovered and 1
        // lost.
        assertEquals(listOf(1, 0, 1), listOf(show.signs, show.recovered, show.lost))
    }
}
