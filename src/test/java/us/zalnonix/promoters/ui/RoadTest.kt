package us.zalnonix.promoters.ui

import android.speech.tts.TextToSpeech
import android.view.View
import androidx.appcompat.app.AlertDialog
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.geojson.FeatureCollection
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import us.zalnonix.promoters.StubServer
import us.zalnonix.promoters.data.SignRow
import us.zalnonix.promoters.net.Voice

/**
 * The road on the shift screen, started as JobsActivity starts it for taken job 1, against the
 * office stand-in with fixes through the GPS provider (as in MainActivityTest): the planned road,
 * turn-by-turn guidance, a spare for a stop that can't take a sign, the ★ road and banner leads.
 */
@RunWith(RobolectricTestRunner::class)
class RoadTest : ShiftScreenFixture() {
    /** On shift with the first fix at the job's pickup yard. */
    private fun atTheYard(): MainActivity {
        val act = onShift().get()
        fix(40.2729, -76.8861)
        return act
    }

    /** A placement job starts with the photo of the collected signs; then its planned road loads and guidance starts. */
    private fun plannedRoad(): MainActivity {
        val act = atTheYard()
        act.b.collect.performClick()
        takePhoto(act, "eight signs in the truck")
        idleUntil("planned road") { act.road.size == 8 }
        return act
    }

    /** What the speech engine said, once it reports ready. */
    private fun spoken(): List<String> {
        val tts = Voice::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(null) as TextToSpeech? ?: return emptyList()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        return shadowOf(tts).spokenTextList
    }

    private fun assertCardOnTheCurrentStop(act: MainActivity) {
        val c = act.road[act.roadStop]
        assertEquals(View.VISIBLE, act.b.stopCard.visibility)
        assertTrue(act.b.stopTitle.text.toString(), act.b.stopTitle.text.startsWith("Stop ${act.stopNo(c, act.roadStop)} · ${c.label} · "))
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
        // a fix at stop 1 is told with that leg's own last maneuver
        val st = act.navigator!!.update(end[0], end[1], System.currentTimeMillis())
        assertTrue(st.arrivedLeg)
        assertEquals(first.maneuvers.last(), act.navigator!!.legs[st.legIndex].maneuvers[st.maneuverIndex])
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
        // stop 1 has its sign, so the road is on stop 2
        val first = act.road[0]
        runBlocking { app.db.dao().upsertSign(SignRow("s1", app.prefs.currentShowId, "yard", Instant.now().toString(), first.lat, first.lon)) }
        idleUntil("on to stop 2") { act.roadStop == 1 }
        val reported = act.road[1]
        act.b.stopCant.performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.listView.performItemClick(d.listView.adapter.getView(0, null, d.listView), 0, 0)
        idleUntil("spare swapped in") { act.road.any { it.spotId == 151 } }
        assertTrue(reported !in act.road)
        assertEquals(8, act.road.size)
        // the spare takes the reported stop's place and number, after the done stop, and the stop card follows the road
        assertEquals(first, act.road[0])
        assertEquals(1, act.roadStop)
        assertEquals(151, act.road[1].spotId)
        assertEquals(act.stopNo(reported, 1), act.stopNo(act.road[1], 1))
        assertCardOnTheCurrentStop(act)
        val spot = s.state().getJSONArray("zones").getJSONObject(0).getJSONArray("spots").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.first { it.getInt("id") == reported.spotId }
        }
        assertEquals("no_room", spot.getString("flag_reason"))
    }

    @Test fun theStarRoadRefillsFromTheStub() = StubServer().use { s ->
        s.office("/admin/settings", "agreement_version" to "1", "gmaps_key" to "stand-in", "star" to "on")
        val act = atTheYard()
        idleUntil("★ offered") { act.b.star.visibility == View.VISIBLE }
        act.b.star.performClick()
        idleUntil("★ road") { act.road.size == ROAD_LENGTH }
        assertTrue(act.roadEndless)
        assertCardOnTheCurrentStop(act)
        assertEquals(ROAD_LENGTH, (source(act, "road-dots") as FeatureCollection).features()!!.size)
        // the office holds the spots it handed out for this road
        assertEquals(ROAD_LENGTH, s.state().getJSONObject("holds").getJSONObject("1").length())
    }

    @Test fun aBannerLeadWithAPhotoIsPaidOnceAndAgainIsADuplicate() = StubServer().use { s ->
        val act = atTheYard()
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
}
