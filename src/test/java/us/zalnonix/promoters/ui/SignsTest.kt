package us.zalnonix.promoters.ui

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import us.zalnonix.promoters.App
import us.zalnonix.promoters.R
import us.zalnonix.promoters.StubServer
import us.zalnonix.promoters.location.LocationService
import us.zalnonix.promoters.stubs.maplibre.ShadowGeoJsonSource
import us.zalnonix.promoters.sync.SyncWorker

/**
 * Placing, looking at, deleting and picking up signs on the shift screen, against the office
 * stand-in, with the seeded contractor on job 1 and GPS fixes fed through Android's location
 * provider (as MainActivityTest does). WorkManager is held still: the tests run SyncWorker themselves.
 */
@RunWith(RobolectricTestRunner::class)
class SignsTest {
    private val app get() = App.instance
    private val held = Executor { }
    private var tracking: ServiceController<LocationService>? = null
    private var fixAt = 0L
    private val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)

    @Before fun setUp() {
        WorkManagerImpl.setDelegate(WorkManagerImpl(app,
            Configuration.Builder().setExecutor(held).setTaskExecutor(held).build(), WorkManagerTaskExecutor(held), true))
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(rotation)
        forgetFileProviderRoots()
    }

    /** FileProvider keeps its roots in a static cache, but every test has new app folders. */
    private fun forgetFileProviderRoots() =
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }

    @After fun release() {
        tracking?.destroy()
        LocationService.latest.value = null
        WorkManagerImpl.setDelegate(null)
        forgetFileProviderRoots()
    }

    private fun idleUntil(what: String, ok: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!ok()) {
            check(System.currentTimeMillis() < until) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    /** The seeded contractor takes job 1 and starts it as JobsActivity does; the tracking service it starts runs. */
    private fun onShift(): ActivityController<MainActivity> {
        val out = app.api.contractorLogin("5555550100", "contract-pass-1", "Pixel 8")
        app.prefs.deviceKind = "phone"; app.prefs.deviceToken = out.device_token
        app.prefs.sessionToken = out.session_token; app.prefs.promoterId = out.promoter.id; app.prefs.promoterName = out.promoter.name
        val job = app.api.requestJob(1)
        app.prefs.config = app.api.config()
        app.prefs.currentJobId = job.id; app.prefs.currentShowId = job.show!!.id
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        val screen = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("start_job", job.id).putExtra("pickup", false)).setup()
        var started: Intent? = null
        idleUntil("the tracking service starts") {
            started = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == LocationService::class.java.name }
            started != null
        }
        tracking = Robolectric.buildService(LocationService::class.java, started).create().startCommand(0, 1)
        idleUntil("on shift") { screen.get().b.shiftButton.text == "End shift" }
        return screen
    }

    private var sent = 0L
    private fun fix(lat: Double, lon: Double) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f
            fixAt += 1_000
            time = System.currentTimeMillis() + fixAt; elapsedRealtimeNanos = (SystemClock.elapsedRealtime() + fixAt) * 1_000_000
        }.also { sent = it.time })
        idleUntil("the fix arrives") { LocationService.latest.value?.ts?.toEpochMilli() == sent }
    }

    private fun sync() {
        val now = Executor { it.run() }
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0, now,
            WorkManagerTaskExecutor(now), WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })
        assertEquals(ListenableWorker.Result.success(), runBlocking { SyncWorker(app, params).doWork() })
    }

    /** A finger on the map: MapLibre's gesture detector hands the point to the app's listeners. */
    private fun touch(act: MainActivity, lat: Double, lon: Double, long: Boolean = false) {
        val g = ReflectionHelpers.getField<Any>(act.b.map, "mapGestureDetector")
        if (long) ReflectionHelpers.getField<List<MapLibreMap.OnMapLongClickListener>>(g, "onMapLongClickListenerList").forEach { it.onMapLongClick(LatLng(lat, lon)) }
        else ReflectionHelpers.getField<List<MapLibreMap.OnMapClickListener>>(g, "onMapClickListenerList").forEach { it.onMapClick(LatLng(lat, lon)) }
    }

    private fun sheet(act: MainActivity, tag: String): View {
        idleUntil("$tag sheet") { act.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return act.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    private fun gone(act: MainActivity, tag: String) = idleUntil("$tag sheet closes") { act.supportFragmentManager.findFragmentByTag(tag) == null }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun click(a: Activity, label: String) =
        ArrayList<View>().also { a.window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }.single().performClick()

    /** The circle photo: SweepActivity with the phone turned to face north, east, south and west, a frame each way. */
    private fun circle(act: MainActivity) {
        val asked = shadowOf(act).nextStartedActivityForResult
        assertEquals(SweepActivity::class.java.name, asked.intent.component!!.className)
        val sweep = Robolectric.buildActivity(SweepActivity::class.java, asked.intent).setup().get()
        for (h in listOf(0.0, 90.0, 180.0, 270.0)) {
            // upright, camera level, facing h: a quarter turn about east, then h about up
            val s = sin(Math.toRadians(-h / 2)); val c = cos(Math.toRadians(-h / 2)); val a = sqrt(0.5)
            shadowOf(sweep.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(rotation, floatArrayOf((c * a).toFloat(), (s * a).toFloat(), (a * s).toFloat(), (c * a).toFloat()))
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
            click(sweep, "📷 Take this way")
            val cam = shadowOf(sweep).nextStartedActivityForResult
            val uri = cam.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
            File(app.filesDir, "photos/${uri.lastPathSegment}").writeText("frame $h")
            shadowOf(sweep).receiveResult(cam.intent, Activity.RESULT_OK, null)
        }
        click(sweep, "Done")
        assertTrue(sweep.isFinishing)
        shadowOf(act).receiveResult(asked.intent, shadowOf(sweep).resultCode, shadowOf(sweep).resultIntent)
    }

    /** Long-press at the truck, the office's quote ([quoted] looks at the sheet), a circle photo, Place sign: the new sign's id. */
    private fun place(act: MainActivity, lat: Double, lon: Double, quoted: (View) -> Unit = {}): String {
        fix(lat, lon)
        touch(act, lat, lon, long = true)
        val v = sheet(act, "place")
        idleUntil("the office's quote") { v.text(R.id.points).endsWith("✓") }
        quoted(v)
        v.findViewById<Button>(R.id.circle).performClick()
        circle(act)
        idleUntil("circle attached") { v.text(R.id.photoStatus) == "Circle done — 4 frames" }
        assertTrue(v.findViewById<Button>(R.id.confirm).isEnabled)
        val before = act.signs.map { it.id }.toSet()
        v.findViewById<Button>(R.id.confirm).performClick()
        gone(act, "place")
        return act.signs.single { it.id !in before }.id
    }

    private fun stats() = app.api.myStats(app.prefs.currentShowId, app.prefs.currentShiftId).show

    @Test fun aSignPlacedWithTheOfficesQuoteAndACirclePhotoShowsOnTheMapAndSyncsAccepted() = StubServer().use { s ->
        val act = onShift().get()
        val id = place(act, 40.2500, -76.9200) { v ->
            assertTrue(v.text(R.id.breakdown).endsWith("(exact — from the office)"))
            assertTrue(v.text(R.id.distance), v.text(R.id.distance).startsWith("0 ft from the truck"))
        }
        val onMap = Shadow.extract<ShadowGeoJsonSource>(act.map!!.style!!.getSourceAs<GeoJsonSource>("signs")).data as FeatureCollection
        assertEquals(listOf(id), onMap.features()!!.map { it.getStringProperty("id") })
        sync()
        val placed = runBlocking { app.db.dao().eventsForShift(app.prefs.currentShiftId!!) }.single { it.signId == id }
        assertEquals("accepted", placed.serverStatus)
        val stub = s.state()
        assertEquals("placed", stub.getJSONObject("signs").getJSONObject(id).getString("status"))
        assertEquals(4, stub.getJSONObject("signs").getJSONObject(id).getJSONArray("photo_ids").length())
        assertEquals(1, stats().signs)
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
        assertEquals(1, stats().signs)
    }

    @Test fun theCirclePhotoIsRefusedOnAPhoneWithoutACompass() = StubServer().use {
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
        touch(act, 40.2500, -76.9200)
        val v = sheet(act, "sign")
        idleUntil("delete offered") { v.findViewById<Button>(R.id.delete).visibility == View.VISIBLE }
        v.findViewById<Button>(R.id.delete).performClick()
        idleUntil("asks first") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("deleted") { runBlocking { app.db.dao().sign(id) }?.status == "deleted" }
        sync()
        assertEquals("deleted", s.state().getJSONObject("signs").getJSONObject(id).getString("status"))
        assertEquals(0, stats().signs)
    }

    @Test fun pickupModePicksUpFromTheCardUndoesAndRecordsMissingWithTheFullSheet() = StubServer().use { s ->
        val placing = onShift()
        val id = place(placing.get(), 40.2500, -76.9200)
        sync()
        placing.pause().stop()
        val act = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("pickup", true)).setup().get()
        fun stub() = s.state().getJSONObject("signs").getJSONObject(id).getString("status")

        idleUntil("the stop card at the loaded sign") { act.b.stopPicked.visibility == View.VISIBLE && act.road.getOrNull(act.roadStop)?.let(act::signAt)?.id == id }
        fix(40.2500, -76.9200)   // a fresh fix: the pickup gate refuses one older than 30 s
        act.b.stopPicked.performClick()
        idleUntil("picked up") { act.b.stopUndo.visibility == View.VISIBLE }
        sync()
        assertEquals("recovered", stub())
        act.b.stopUndo.performClick()
        idleUntil("undone") { runBlocking { app.db.dao().sign(id) }?.status == "placed" && s.state().getJSONObject("signs").getJSONObject(id).getString("status") == "placed" }

        fix(40.2500, -76.9200)
        touch(act, 40.2500, -76.9200)
        val v = sheet(act, "pickup")
        idleUntil("in reach") { v.findViewById<Button>(R.id.missing).isEnabled }
        v.findViewById<Button>(R.id.missing).performClick()
        gone(act, "pickup")
        sync()
        assertEquals("missing", stub())
        val show = stats()
        assertEquals(listOf(1, 0, 1), listOf(show.signs, show.recovered, show.lost))
    }
}
