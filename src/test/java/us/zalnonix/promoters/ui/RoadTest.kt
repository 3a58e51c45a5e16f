package us.zalnonix.promoters.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import us.zalnonix.promoters.App
import us.zalnonix.promoters.StubServer
import us.zalnonix.promoters.location.LocationService
import us.zalnonix.promoters.net.Voice
import us.zalnonix.promoters.stubs.maplibre.ShadowGeoJsonSource

/**
 * The road on the shift screen, started as JobsActivity starts it for taken job 1, against the
 * office stand-in with fixes through the GPS provider (as in MainActivityTest): the planned road,
 * turn-by-turn guidance, a spare for a stop that can't take a sign, the ★ road and banner leads.
 */
@RunWith(RobolectricTestRunner::class)
class RoadTest {
    private val app get() = App.instance
    private val held = Executor { }
    private var tracking: ServiceController<LocationService>? = null
    private var fixAt = 0L

    @Before fun holdWorkManager() {
        WorkManagerImpl.setDelegate(WorkManagerImpl(app,
            Configuration.Builder().setExecutor(held).setTaskExecutor(held).build(), WorkManagerTaskExecutor(held), true))
    }

    @After fun release() {
        tracking?.destroy()
        LocationService.latest.value = null
        WorkManagerImpl.setDelegate(null)
        // FileProvider keeps its roots in a static cache, but every test has new app folders.
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }
    }

    private fun idleUntil(what: String, ok: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!ok()) {
            check(System.currentTimeMillis() < until) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    /** The seeded contractor takes job 1 and starts it as JobsActivity does; the first fix is at the job's pickup yard. */
    private fun onShift(): MainActivity {
        val out = app.api.contractorLogin("5555550100", "contract-pass-1", "Pixel 8")
        app.prefs.deviceKind = "phone"; app.prefs.deviceToken = out.device_token
        app.prefs.sessionToken = out.session_token; app.prefs.promoterId = out.promoter.id; app.prefs.promoterName = out.promoter.name
        val job = app.api.requestJob(1)
        app.prefs.config = app.api.config()
        app.prefs.currentJobId = job.id; app.prefs.currentShowId = job.show!!.id
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        val act = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("start_job", job.id).putExtra("pickup", false)).setup().get()
        var started: Intent? = null
        idleUntil("the tracking service starts") {
            started = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == LocationService::class.java.name }
            started != null
        }
        tracking = Robolectric.buildService(LocationService::class.java, started).create().startCommand(0, 1)
        idleUntil("on shift") { act.b.shiftButton.text == "End shift" }
        fix(40.2729, -76.8861)
        idleUntil("first fix") { LocationService.latest.value != null }
        return act
    }

    /** A placement job starts with the photo of the collected signs; then its planned road loads and guidance starts. */
    private fun plannedRoad(): MainActivity {
        val act = onShift()
        act.b.collect.performClick()
        takePhoto(act, "eight signs in the truck")
        idleUntil("planned road") { act.road.size == 8 }
        return act
    }

    private fun fix(lat: Double, lon: Double) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f
            fixAt += 5_000
            time = System.currentTimeMillis() + fixAt; elapsedRealtimeNanos = (SystemClock.elapsedRealtime() + fixAt) * 1_000_000
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun takePhoto(act: MainActivity, content: String) {
        val asked = shadowOf(act).nextStartedActivityForResult
        val uri = asked.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(app.filesDir, "photos/${uri.lastPathSegment}").writeText(content)
        shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK, null)
    }

    private fun source(act: MainActivity, id: String) =
        Shadow.extract<ShadowGeoJsonSource>(act.map!!.style!!.getSourceAs<GeoJsonSource>(id)).data

    /** What the speech engine said, once it reports ready. */
    private fun spoken(): List<String> {
        val tts = Voice::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(null) as TextToSpeech? ?: return emptyList()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        return shadowOf(tts).spokenTextList
    }

    @Test fun aStartedPlacementJobLoadsItsPlannedRoad() = StubServer().use {
        val act = plannedRoad()
        val planned = app.api.jobSpots(1).spots.sortedBy { it.rank }
        assertEquals(planned.map { it.id }, act.road.map { it.spotId })
        assertEquals(8, (source(act, "road-dots") as FeatureCollection).features()!!.size)
        assertTrue(act.b.roadBar.text.toString(), act.b.roadBar.text.startsWith("Stop 1 · 8 of 8 left"))
        assertEquals(View.VISIBLE, act.b.stopCard.visibility)
    }

    @Test fun guidanceToTheFirstStopDrawsTheStubsRouteAndSpeaksItsFirstManeuver() = StubServer().use {
        val act = plannedRoad()
        idleUntil("route") { act.navigator != null }
        val first = act.navigator!!.legs[0]
        val end = first.points.last()
        assertTrue((source(act, "route") as String).contains("[${end[1]},${end[0]}]"))
        assertEquals(View.VISIBLE, act.b.nav.visibility)
        val maneuver = first.maneuvers[0].instruction
        assertTrue(maneuver, maneuver.startsWith("Head ") && maneuver.contains("Stop 1"))
        idleUntil("first maneuver spoken") { maneuver in spoken() }
    }

    @Test fun fixesAlongTheRouteAdvanceTheCardAndFixesOffItReroute() = StubServer().use {
        val act = plannedRoad()
        idleUntil("route") { act.navigator != null }
        val nav = act.navigator!!
        val pts = nav.legs[0].points
        val mid = pts[pts.size / 2]
        fix(mid[0], mid[1])
        idleUntil("halfway on the card") { Regex("Stop 1 · (4|5)\\d% of the way").matches(act.b.navSub.text) }
        // three fixes a third of a mile off the line, five seconds apart: off long enough for a new route
        repeat(3) { fix(mid[0] + 0.005, mid[1] + 0.005) }
        idleUntil("rerouted") { act.navigator.let { it != null && it !== nav } }
        assertEquals(mid[0] + 0.005, act.navigator!!.legs[0].points[0][0], 1e-6)
    }

    @Test fun cantPlaceHereSwapsInTheStubsSpareSpot() = StubServer().use { s ->
        val act = plannedRoad()
        val reported = act.road[0]
        act.b.stopCant.performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.listView.performItemClick(d.listView.adapter.getView(0, null, d.listView), 0, 0)
        idleUntil("spare swapped in") { act.road.any { it.spotId == 151 } }
        assertTrue(reported !in act.road)
        assertEquals(8, act.road.size)
        val spot = s.state().getJSONArray("zones").getJSONObject(0).getJSONArray("spots").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.first { it.getInt("id") == reported.spotId }
        }
        assertEquals("no_room", spot.getString("flag_reason"))
    }

    @Test fun theStarRoadRefillsFromTheStub() = StubServer().use { s ->
        office(s, "/admin/settings", "agreement_version=1&gmaps_key=stand-in&star=on")
        val act = onShift()
        idleUntil("★ offered") { act.b.star.visibility == View.VISIBLE }
        act.b.star.performClick()
        idleUntil("★ road") { act.road.size == ROAD_LENGTH }
        assertTrue(act.roadEndless)
        assertEquals(ROAD_LENGTH, (source(act, "road-dots") as FeatureCollection).features()!!.size)
        // the office holds the spots it handed out for this road
        assertEquals(ROAD_LENGTH, s.state().getJSONObject("holds").getJSONObject("1").length())
    }

    @Test fun aBannerLeadWithAPhotoIsPaidOnceAndAgainIsADuplicate() = StubServer().use { s ->
        val act = onShift()
        act.b.lead.performClick()
        takePhoto(act, "banner on a fence")
        idleUntil("lead on the map") { (source(act, "leads") as? FeatureCollection)?.features()?.size == 1 }
        act.b.lead.performClick()
        takePhoto(act, "same banner again")
        idleUntil("told it's a repeat") { ShadowToast.getTextOfLatestToast()?.startsWith("Already on the map as a banner lead") == true }
        val leads = s.state().getJSONArray("leads").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        assertEquals(listOf("new" to 500, "duplicate" to 0), leads.map { it.getString("status") to it.getInt("cents") })
        assertTrue(leads.all { s.state().getJSONObject("photos").has(it.getString("photo_id")) })
    }

    /** The office signs in on the web and posts [body] to [path]. */
    private fun office(s: StubServer, path: String, body: String) {
        fun post(p: String, b: String, cookie: String?): String? = (URL(s.url + p).openConnection() as HttpURLConnection).run {
            instanceFollowRedirects = false; requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            cookie?.let { setRequestProperty("Cookie", it) }
            outputStream.use { it.write(b.toByteArray()) }
            assertEquals(303, responseCode)
            getHeaderField("Set-Cookie").also { disconnect() }
        }
        post(path, body, post("/login", "user=office&password=office-pass-1", null)!!.substringBefore(";"))
    }
}
