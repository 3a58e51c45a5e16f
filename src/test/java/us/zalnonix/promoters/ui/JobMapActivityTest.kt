/*
 * Opens JobMapActivity for job 1 with the job id and title as extras, after a contractor sign-in
 * on StubServer. It waits for the subtitle that appears once the job has loaded. It then reads the
 * two GeoJSON sources off the map through the MapLibre shadow to count the spots and check their
 * labels.
 */
package us.zalnonix.promoters.ui

import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import us.zalnonix.promoters.App
import us.zalnonix.promoters.R
import us.zalnonix.promoters.StubServer
import us.zalnonix.promoters.stubs.maplibre.ShadowGeoJsonSource

/** A job's route map opened as the Jobs view opens it, against the office stand-in. */
@RunWith(RobolectricTestRunner::class)
class JobMapActivityTest {
    @Test fun jobMapPutsTheJobsSpotsOnTheMap() = StubServer().use {
        val app = App.instance
        // Only the session token is kept from this login; the device token is not stored.
        app.prefs.sessionToken = app.api.contractorLogin("5555550100", "contract-pass-1", "Pixel 8").session_token
        val intent = android.content.Intent(app, JobMapActivity::class.java).putExtra("job_id", 1).putExtra("title", "Job 1")
        val act = Robolectric.buildActivity(JobMapActivity::class.java, intent).setup().get()
        val sub = act.findViewById<TextView>(R.id.sub)
        // Waits up to 10 s for the subtitle to start with Zone, idling the main looper between
        // checks; the assertion below reports the text if it never does.
        val until = System.currentTimeMillis() + 10_000
        while (!sub.text.startsWith("Zone") && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(sub.text.toString(), sub.text.startsWith("Zone West Shore · 8 spots"))

        var dots: FeatureCollection? = null; var marks: FeatureCollection? = null
        // The values are read right after getMapAsync, so the test depends on the callback having
        // run by then; otherwise dots stays null and the !! below throws.
        act.findViewById<MapView>(R.id.map).getMapAsync { m ->
            dots = Shadow.extract<ShadowGeoJsonSource>(m.style!!.getSourceAs<GeoJsonSource>("dots")).data as FeatureCollection
            marks = Shadow.extract<ShadowGeoJsonSource>(m.style!!.getSourceAs<GeoJsonSource>("marks")).data as FeatureCollection
        }
        // One dot per spot: eight, matching the subtitle's spot count.
        assertEquals(8, dots!!.features()!!.size)
        // The first dot's label starts with its number and a dollar amount.
        assertTrue(dots!!.features()!![0].getStringProperty("label").startsWith("1 · $"))
        assertEquals("SHOW · SIGNS", marks!!.features()!!.single().getStringProperty("label"))
    }
}
