/*
 * Checks the pure Rules functions and Jurisdictions with fixed inputs and worked numbers. The
 * cases cover whether a location fix may drop a sign near a pin, how a pickup's counted and
 * checked parts become one outcome, how spacing radius and duplicate factor follow population and
 * distance, how explain multiplies and caps points, and which polygon a point falls in. Most cases
 * change one input from a passing default, so a failing assert points at the rule that moved.
 */
package us.zalnonix.promoters.rules

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * A fixed instant passed in as now, so fix ages come out exact.
     */
    private val now = Instant.parse("2026-12-16T12:00:00Z")
    /**
     * The defaults build a fix that passes: on the pin at latitude 40, longitude -75, stamped now,
     * accuracy 5 and not mocked; each case overrides one argument.
     */
    private fun fix(lat: Double = 40.0, acc: Float? = 5f, ts: Instant = now, mock: Boolean = false) =
        Rules.Fix(lat, -75.0, acc, ts, mock)

    @Test
    fun validateRefusesEachBadFixAndWidensByAccuracy() {
        // Distances and thresholds are in feet while the fix accuracy is in metres, as the worked
        // comments below show (50 m is about 164 ft).
        val t = Rules.Thresholds(dropRadiusFt = 500.0, maxFixAgeS = 30.0, maxAccuracyFt = 150.0)
        // Returns only the refusal reason; pinLat lets a case move the pin north while the fix
        // stays at 40.
        fun reason(f: Rules.Fix?, pinLat: Double = 40.0) = Rules.validate(f, pinLat, -75.0, now, t).reason
        assertEquals("no_fix", reason(null))
        assertEquals("mock_location", reason(fix(mock = true)))
        assertEquals("stale_fix", reason(fix(ts = now.minusSeconds(31))))
        // A fix 31 s in the future is refused like one 31 s old, so the 30 s age limit applies in
        // both directions.
        assertEquals("stale_fix", reason(fix(ts = now.plusSeconds(31))))
        assertEquals("poor_accuracy", reason(fix(acc = 50f)))              // 164 ft > 150 ft
        // 550 ft away: too far with a sharp fix, allowed when the fix is ±30 m (500 + 98 ft)
        val pin = 40.0 + 550.0 / 364_000.0
        assertEquals("too_far", reason(fix(acc = 1f), pin))
        assertTrue(Rules.validate(fix(acc = 30f), pin, -75.0, now, t).ok)
        // no time given: the fix is judged against the clock
        assertTrue(Rules.validate(fix(ts = Instant.now()), 40.0, -75.0, thresholds = t).ok)
    }

    @Test
    fun pickupOutcomeCountsPartsWithoutOffsettingShortfalls() {
        // Stakes are counted against an expected 3; face is a check part with no count.
        val parts = listOf(Rules.PartSpec("stakes", "Stakes", "count", 3), Rules.PartSpec("face", "Face", "check"))
        // All stakes back and a damaged face still count as recovered.
        assertEquals("recovered", Rules.deriveOutcome(parts, mapOf("stakes" to 3, "face" to "damaged")))
        // Two extra stakes do not make up for a face that is gone: the result is stripped, not
        // recovered.
        assertEquals("stripped", Rules.deriveOutcome(parts, mapOf("stakes" to 5, "face" to "gone")))
        // Zero stakes and no entry at all for face yields missing.
        assertEquals("missing", Rules.deriveOutcome(parts, mapOf("stakes" to 0)))
    }

    @Test
    fun spacingAndPollutionFollowDensityAndDistance() {
        // An empty scoring map leaves every setting at its default.
        val sc = emptyMap<String, Double>()
        // Population 55,000 gives 3,960 ft, three quarters of a mile; hotCount 4 halves it to
        // 1,980 ft.
        assertEquals(3960.0, Rules.Scoring.spacingRadiusFt(55_000, sc), 0.01)
        assertEquals(1980.0, Rules.Scoring.spacingRadiusFt(55_000, sc, hotCount = 4), 0.01)
        // With population 0 and a rural setting of only 100 ft, the radius still comes out at 500
        // ft.
        assertEquals(500.0, Rules.Scoring.spacingRadiusFt(0, mapOf("dup_radius_rural_ft" to 100.0)), 0.01)
        // No neighbour (null) leaves the factor at 1. So does one beyond twice the radius: 2,641
        // ft against 2 × 1,320. Exactly twice the radius gives 0.5, and a neighbour at the radius
        // itself gives 0.1625.
        assertEquals(1.0, Rules.Scoring.dupFactor(null, 1320.0, sc), 0.0)
        assertEquals(1.0, Rules.Scoring.dupFactor(2641.0, 1320.0, sc), 0.0)
        assertEquals(0.5, Rules.Scoring.dupFactor(2640.0, 1320.0, sc), 1e-9)
        assertEquals(0.1625, Rules.Scoring.dupFactor(1320.0, 1320.0, sc), 1e-9)
    }

    @Test
    fun explainMultipliesTheFactorsAndCaps() {
        val sc = emptyMap<String, Double>()
        // Wraps explain with fixed road and area fields, so each case varies only type, venue
        // distance, prior venue signs, highway class, traffic count and pay multiplier.
        fun pts(type: String, venueMi: Double?, prior: Int = 0, highway: String? = null, aadt: Int = 10_000, pay: Double = 1.0) =
            Rules.Scoring.explain(aadt, "hpms", "Main St", venueMi, Rules.Thresholds(), type, 0, "", null, 0, "",
                prior, sc, highway = highway, payMultiplier = pay)
        assertEquals(100, pts("yard", 5.0).points)                         // 10,000 cars × 0.01
        val banner = pts("banner", 0.2, aadt = 5_000)                      // ×3 banner, ×2 first venue signs
        assertEquals(300, banner.points)
        assertTrue(banner.lines.any { it.label == "Venue bonus" && it.factor == "×2" })
        // 5,000 × 0.01 × 3 = 150, with no ×2 once four signs already sit at the venue.
        assertEquals(150, pts("banner", 0.2, prior = 4, aadt = 5_000).points)            // venue bonus used up
        assertEquals(55, pts("yard", 55.0).points)                         // venue distance ×0.55
        // 100,000 × 0.01 × 3 = 3,000, which is cut to 200 on a motorway and to 400 elsewhere. The
        // 1.5 pay multiplier then lifts 400 to 600, so it is applied after both caps.
        assertEquals(200, pts("banner", 5.0, highway = "motorway", aadt = 100_000).points)   // interstate cap
        assertEquals(400, pts("banner", 5.0, aadt = 100_000).points)       // per-sign max
        assertEquals(600, pts("banner", 5.0, aadt = 100_000, pay = 1.5).points)   // area rate after the caps
    }

    @Test
    fun jurisdictionLookupPrefersTheCityAndHonoursHoles() {
        // Builds a closed GeoJSON ring of five [lon, lat] points between latitudes a and b. The
        // longitudes are pulled in by a − 40 on each side, so a ring starting at 40.2 spans −74.8
        // to −74.2 and sits inside the 40.0 one.
        fun sq(a: Double, b: Double) = "[[-75.0,$a],[-74.0,$a],[-74.0,$b],[-75.0,$b],[-75.0,$a]]".let {
            it.replace("-75.0", "${-75.0 + (a - 40)}").replace("-74.0", "${-74.0 - (a - 40)}")
        }
        val json = """{"version":1,"features":[
            {"properties":{"id":"c1","level":"county","name":"Big","state":"PA","pop":50000},
             "geometry":{"type":"Polygon","coordinates":[${sq(40.0, 41.0)}]}},
            {"properties":{"id":"t1","level":"city","name":"Town","state":"PA","pop":9000},
             "geometry":{"type":"Polygon","coordinates":[${sq(40.2, 40.8)},${sq(40.4, 40.6)}]}}]}"""
        // The county covers latitudes 40–41; the city covers 40.2–40.8, with its second ring,
        // 40.4–40.6, as a hole.
        val j = Jurisdictions(json)
        // Inside the city, so both the city and its county come back.
        val inTown = j.lookup(40.3, -74.5)
        assertEquals("t1" to "c1", inTown.city?.id to inTown.county?.id)
        // Inside the hole: no city, but the county still matches.
        val inHole = j.lookup(40.5, -74.5)
        assertNull(inHole.city)
        assertEquals("c1", inHole.county?.id)
        // North of every polygon, so not even a county matches.
        assertNull(j.lookup(42.0, -74.5).county)
    }
}
