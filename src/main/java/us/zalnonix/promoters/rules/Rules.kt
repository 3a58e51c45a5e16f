package us.zalnonix.promoters.rules

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import us.zalnonix.promoters.net.PlaceOut

/**
 * Placement rules checked on the phone before an installation is recorded,
 * plus the per-sign scoring preview.
 */
object Rules {

    private const val EARTH_FT = 20_902_231.0
    const val FT_PER_M = 3.280839895

    /** A GPS fix as the validator sees it (platform-independent). */
    data class Fix(
        val lat: Double,
        val lon: Double,
        val accuracyM: Float?,
        val ts: Instant,
        val isMock: Boolean,
        val speedMps: Float? = null,
        val bearingDeg: Float? = null,
    )

    data class Verdict(
        val ok: Boolean,
        val reason: String?,          // null when ok
        val distanceFt: Double?,
        val message: String,          // one friendly line for the UI
    )

    /** Validation and venue-distance thresholds, with built-in defaults. */
    data class Thresholds(
        val dropRadiusFt: Double = 500.0,
        val maxFixAgeS: Double = 30.0,
        val maxAccuracyFt: Double = 150.0,
        // Scoring: full value within venueFullMiles of the stop pin, easing
        // linearly down to venueMinFactor of payout at maxVenueMiles.
        val maxVenueMiles: Double = 100.0,
        val venueFullMiles: Double = 10.0,
        val venueMinFactor: Double = 0.10,
    )

    /** One part of a sign's inventory: "count" parts expect `expected` pieces. */
    data class PartSpec(
        val key: String,
        val label: String,
        val kind: String,
        val expected: Int = 0,
    )

    fun venueMiles(pinLat: Double, pinLon: Double, venueLat: Double?, venueLon: Double?): Double? =
        if (venueLat != null && venueLon != null) haversineFt(pinLat, pinLon, venueLat, venueLon) / 5280.0 else null

    fun venueFactor(miles: Double?, t: Thresholds = Thresholds()): Double {
        // An unknown venue distance gets full credit.
        if (miles == null || miles <= t.venueFullMiles) return 1.0
        if (miles >= t.maxVenueMiles) return t.venueMinFactor
        // At 55 miles with defaults: frac = (55 − 10) / 90 = 0.5, factor = 1 − 0.9 × 0.5 = 0.55.
        val frac = (miles - t.venueFullMiles) / (t.maxVenueMiles - t.venueFullMiles)
        return 1.0 - (1.0 - t.venueMinFactor) * frac
    }

    /** Great-circle distance in feet (haversine, spherical earth). */
    fun haversineFt(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dp = p2 - p1
        val dl = Math.toRadians(lon2 - lon1)
        val a = sin(dp / 2).pow(2) + cos(p1) * cos(p2) * sin(dl / 2).pow(2)
        // EARTH_FT is the earth's radius in feet, so the result is in feet.
        return 2 * asin(sqrt(a)) * EARTH_FT
    }

    /**
     * Decide whether an installation at (pinLat, pinLon) is legitimate.
     * GPS accuracy widens the allowed radius rather than failing outright
     * (a phone can't hold better than its accuracy). Mock fixes and stale
     * fixes fail hard.
     */
    fun validate(fix: Fix?, pinLat: Double, pinLon: Double, now: Instant? = null,
                 thresholds: Thresholds = Thresholds()): Verdict {
        val t = thresholds
        if (fix == null) return Verdict(false, "no_fix", null, "Waiting for GPS…")
        if (fix.isMock) return Verdict(false, "mock_location", null, "Mock location detected")
        // The absolute value means a fix stamped more than maxFixAgeS in the future also fails as
        // stale, just like an old one.
        val ageS = abs(Duration.between(fix.ts, now ?: Instant.now()).seconds.toDouble())
        if (ageS > t.maxFixAgeS) return Verdict(false, "stale_fix", null, "Waiting for a fresh GPS fix…")
        // A missing accuracy counts as 0 ft. It passes the accuracy gate and adds nothing to the
        // allowed radius.
        val accFt = (fix.accuracyM ?: 0f) * FT_PER_M
        if (accFt > t.maxAccuracyFt) return Verdict(false, "poor_accuracy", null,
            "Waiting for GPS lock (±${accFt.roundToInt()} ft)")
        val dFt = haversineFt(fix.lat, fix.lon, pinLat, pinLon)
        // With the defaults and a 30 m accuracy: 500 + 30 × 3.28 ≈ 598 ft allowed.
        val allowed = t.dropRadiusFt + accFt
        if (dFt > allowed) return Verdict(false, "too_far", dFt,
            "You're ${fmtDistance(dFt)} from that spot — get closer (limit ${allowed.roundToInt()} ft)")
        return Verdict(true, null, dFt, "${dFt.roundToInt()} ft from the truck")
    }

    /**
     * A distance of 999.6 ft shows as "1000 ft". 2640 ft shows as "0.5 mi".
     */
    fun fmtDistance(ft: Double): String =
        if (ft < 1000) "${ft.roundToInt()} ft" else "%.1f mi".format(ft / 5280.0)

    /**
     * Recovery outcome from a per-part inventory: "recovered" when nothing is
     * missing, "missing" when nothing is present, otherwise "stripped".
     * "count" parts count up to their expected number; other parts are present
     * when marked "present" or "damaged".
     */
    fun deriveOutcome(parts: List<PartSpec>, values: Map<String, Any?>): String {
        var present = 0
        var missing = 0
        for (p in parts) {
            val v = values[p.key]
            if (p.kind == "count") {
                val n = (v as? Int) ?: 0
                // Extra pieces beyond expected do not offset shortfalls elsewhere. With expected
                // 3, a count of 5 gives present 3 and missing 0, and a count of 1 gives present 1
                // and missing 2. A value that is not an Int counts as 0.
                present += min(n, p.expected)
                missing += max(p.expected - n, 0)
                continue
            }
            // An absent key or any other value counts as missing.
            if (v == "present" || v == "damaged") present++ else missing++
        }
        // An empty parts list, or only count parts expecting 0, leaves missing at 0 and reports
        // "recovered".
        return if (missing == 0) "recovered" else if (present == 0) "missing" else "stripped"
    }

    // ---- Scoring: per-sign points preview. Weights come from `sc`, with
    // built-in defaults when a key is absent.
    object Scoring {
        // Population bonus: grows linearly up to pop_max_factor at pop_full_pop.
        fun popFactor(pop: Int, sc: Map<String, Double>): Double {
            val maxF = sc["pop_max_factor"] ?: 1.5
            val full = sc["pop_full_pop"] ?: 50_000.0
            // With defaults, a population of 25,000 gives 1 + 0.5 × 0.5 = 1.25. Populations of
            // 50,000 and up give 1.5.
            return 1.0 + (maxF - 1.0) * min(pop / full, 1.0)
        }

        // Most populous place within radiusMi, with its name. A cheap lat/lon box
        // check runs before the exact distance.
        fun nearestPop(lat: Double, lon: Double, places: List<PlaceOut>, radiusMi: Double): Pair<Int, String> {
            var best = 0
            var name = ""
            for (p in places) {
                // One degree of latitude spans about 69 miles, so radiusMi/60 is wider than the
                // circle. The /45 longitude bound is wider only where a degree of longitude spans
                // at least 45 miles, below about 49° latitude.
                if (abs(p.lat - lat) > radiusMi / 60.0) continue
                if (abs(p.lon - lon) > radiusMi / 45.0) continue
                if (haversineFt(lat, lon, p.lat, p.lon) <= radiusMi * 5280) {
                    // The strict > keeps the first of equally populous places. With no place in
                    // range the result is (0, "").
                    if (p.pop > best) { best = p.pop; name = p.name }
                }
            }
            return best to name
        }

        // The spacing zone a sign claims. Scales with density up to the metro
        // radius, then shrinks with the number of businesses near the spot, never
        // below spacing_min_ft.
        fun spacingRadiusFt(densityPop: Int, sc: Map<String, Double>, hotCount: Int = 0): Double {
            val rural = sc["dup_radius_rural_ft"] ?: 1320.0
            val town = sc["dup_radius_town_ft"] ?: 2640.0
            val metro = sc["dup_radius_metro_ft"] ?: 5280.0
            val townPop = sc["dup_town_pop"] ?: 10_000.0
            val metroPop = sc["dup_metro_pop"] ?: 100_000.0
            // Density -> base radius (linear rural->town->metro, capped at metro).
            val baseRadius = when {
                densityPop <= 0 -> rural
                densityPop >= metroPop -> metro
                // A density of 55,000 gives 2640 + 2640 × (45,000 / 90,000) = 3960 ft.
                densityPop >= townPop -> town + (metro - town) * ((densityPop - townPop) / (metroPop - townPop))
                else -> rural + (town - rural) * (densityPop / townPop)
            }
            // Node shrink: radius / (1 + hot/divisor); the floor below keeps a
            // dense node from shrinking to nothing.
            val nodeDiv = sc["hotspot_density_per"] ?: 4.0
            // Four nearby businesses halve the radius with the default divisor: 3960 becomes 1980.
            val shrunk = baseRadius / (1.0 + hotCount / nodeDiv)
            // The floor applies to the base radius as well, so a custom rural radius below
            // spacing_min_ft is raised to it.
            return maxOf(shrunk, sc["spacing_min_ft"] ?: 500.0)
        }

        // Payout factor for a nearby sign. The two zones add up:
        //   reach = otherRadiusFt + radiusFt
        //   f = dupMinFactor + (dupTouchFactor - dupMinFactor) * (nearest / reach) ^ dupCurve
        // Zones just touching => dupTouchFactor; dead center => dupMinFactor;
        // no overlap (or no nearby sign) => 1.0.
        // otherRadiusFt = the other sign's zone radius; null = assume the same as this one.
        fun dupFactor(nearestSignFt: Double?, radiusFt: Double, sc: Map<String, Double>,
                      otherRadiusFt: Double? = null): Double {
            val minF = sc["dup_min_factor"] ?: 0.05
            val touchF = sc["dup_touch_factor"] ?: 0.5
            val curve = sc["dup_curve"] ?: 2.0
            // No nearby sign means no overlap penalty.
            val d = nearestSignFt ?: return 1.0
            val other = otherRadiusFt ?: radiusFt
            val summedExclusion = other + radiusFt
            // A distance exactly equal to the summed radii scores dupTouchFactor. Anything farther
            // jumps to 1.0.
            if (d > summedExclusion) return 1.0
            // Two 1320 ft zones with signs 1320 ft apart give 0.05 + 0.45 × (1320/2640)² = 0.1625.
            return minF + (touchF - minF) * (d / summedExclusion).pow(curve)
        }

        /** Worst (lowest) payout factor vs a list of (lat, lon, otherRadiusFt) others; null distance = clean. */
        fun worstOverlap(lat: Double, lon: Double, radiusFt: Double,
                         others: List<Triple<Double, Double, Double?>>,
                         sc: Map<String, Double>): Triple<Double, Double?, Double?> {
            var worst = Triple(1.0, null as Double?, null as Double?)
            for ((oLat, oLon, oRadius) in others) {
                val d = haversineFt(lat, lon, oLat, oLon)
                val f = dupFactor(d, radiusFt, sc, oRadius)
                // The first other is always taken. After that, ties on factor go to the closer
                // sign. An empty list returns (1.0, null, null).
                if (worst.second == null || f < worst.first || (f == worst.first && d < worst.second!!)) {
                    worst = Triple(f, d, oRadius)
                }
            }
            return worst
        }

        // Road-class multiplier + a label; no label for ordinary roads.
        fun classFactor(highway: String?, sc: Map<String, Double>): Pair<Double, String> = when (highway) {
            "motorway" -> (sc["motorway_factor"] ?: 0.3) to "interstate — fast traffic"
            "trunk" -> (sc["trunk_factor"] ?: 0.7) to "expressway"
            "motorway_link", "trunk_link", "primary_link" ->
                (sc["ramp_factor"] ?: 1.5) to "exit ramp / interchange"
            else -> 1.0 to ""
        }

        // Per-venue bonus (above the baseline 1.0): the first `count` placements
        // at a venue are `multiplier`x, then it falls off to baseline. Only
        // applies when within `radius` of a venue.
        fun venueBonus(venueMiles: Double?, priorAtVenue: Int, sc: Map<String, Double>): Double {
            val radius = sc["venue_bonus_radius_miles"] ?: 0.5
            val n = (sc["venue_bonus_count"] ?: 4.0).toInt()
            return if (venueMiles != null && venueMiles <= radius && priorAtVenue < n)
                (sc["venue_bonus_multiplier"] ?: 2.0) else 1.0
        }

        // Currently flat: no per-shift bonus.
        fun beastFactor(priorInShift: Int, sc: Map<String, Double>): Double = 1.0

        /**
         * Days between placement and the show start, in Central time.
         * Returns null when there's no show start or it can't be parsed. The
         * calendar day rolls over at `lead_day_start_hour` (default 6 a.m.),
         * not midnight.
         */
        fun leadDays(placedAt: Instant, showStartsOn: String?, sc: Map<String, Double>): Int? {
            val raw = showStartsOn ?: return null
            // A string without a UTC offset does not parse, so it yields null like a missing
            // start.
            val start = runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
                ?: return null
            val tz = ZoneId.of("America/Chicago")
            val offset = Duration.ofMinutes(
                ((sc["lead_day_start_hour"] ?: 6.0) * 60).toLong())
            // Shifting back by the start hour before taking the Central date means 5:00 a.m.
            // counts as the previous day. A sign placed then, for a show starting at 7 p.m. the
            // same day, gets lead 1.
            fun day(t: Instant): LocalDate = t.minus(offset).atZone(tz).toLocalDate()
            // This is negative when the placement is after the show start. leadFactor and
            // leadLabel treat that the same as 0.
            return ChronoUnit.DAYS.between(day(placedAt), day(start)).toInt()
        }

        // Lead-time multiplier: earlier placements pay more.
        fun leadFactor(lead: Int?, sc: Map<String, Double>): Double {
            if (lead == null) return 1.0  // no show date
            return when {
                lead >= 4 -> sc["lead_4plus"] ?: 1.50
                lead == 3 -> sc["lead_3"] ?: 1.25
                lead == 2 -> sc["lead_2"] ?: 1.00
                lead == 1 -> sc["lead_1"] ?: 0.90
                else -> sc["lead_0"] ?: 0.80
            }
        }

        /** Label for a lead-day count. */
        fun leadLabel(lead: Int): String {
            if (lead == 1) return "the day before the show"
            if (lead <= 0) return "show day"
            return "$lead days before the show"
        }

        data class Line(val label: String, val detail: String, val factor: String)
        data class Explained(val points: Int, val lines: List<Line>)

        /**
         * The full, labeled breakdown of a sign's points: each factor that
         * applies gets a line, and the total is the product of the factors,
         * capped and rounded (at least 1).
         */
        fun explain(aadt: Int?, aadtSrc: String, road: String, venueMiles: Double?, t: Thresholds,
                    signType: String, pop: Int, town: String, nearestSignFt: Double?,
                    densityPop: Int, densityTown: String,
                    priorAtVenue: Int, sc: Map<String, Double>,
                    hotspot: Pair<String, String>? = null, hotCount: Int = 0, hotInZone: Int = 0,
                    highway: String? = null, otherRadiusFt: Double? = null,
                    priorInShift: Int = 0, lead: Int? = null,
                    payMultiplier: Double = 1.0): Explained {
            val lines = mutableListOf<Line>()
            /**
             * With no traffic count, the fallback volume (truncated to whole cars) stands in for
             * it in both the base line and the points.
             */
            val impressions = (aadt ?: (sc["class_fallback_aadt"] ?: 400.0).toInt()).toDouble()
            val srcLabel = when (aadtSrc) {
                "hpms" -> "DOT count"
                "model" -> "modeled"
                else -> "estimate"
            }
            val traffic = if (aadt != null) "${"%,d".format(aadt)} cars/day" +
                (if (road.isNotBlank()) " on $road" else "") + " ($srcLabel)"
            else "no data — scored as a quiet street"
            lines.add(Line("Traffic", traffic,
                "${((sc["points_per_impression"] ?: 0.01) * impressions).roundToInt()} pts base"))
            val (cf, cfLabel) = classFactor(highway, sc)
            if (cfLabel.isNotBlank()) lines.add(Line("Road type", cfLabel, "×${"%.1f".format(cf)}"))

            val vf = venueFactor(venueMiles, t)
            val venueTxt = venueMiles?.let { "%.1f".format(it) + " mi" } ?: "unknown"
            /**
             * The 0.999 margin shows "full credit" for factors that are 1 within rounding.
             */
            lines.add(Line("Distance to venue", venueTxt,
                if (vf >= 0.999) "full credit" else "×${"%.2f".format(vf)}"))

            val pf = popFactor(pop, sc)
            val townTxt = if (town.isNotBlank()) "$town (${"%,d".format(pop)})" else "no town within 10 mi"
            lines.add(Line("Town", townTxt, if (pf > 1.001) "×${"%.2f".format(pf)}" else "no bonus"))

            /**
             * The road-class factor multiplies in even when it has no line of its own, where it is
             * 1.0.
             */
            var pts = impressions * vf * (sc["points_per_impression"] ?: 0.01) * pf * cf

            if (signType == "banner") {
                pts *= sc["banner_multiplier"] ?: 3.0
                lines.add(Line("Banner", "", "×${sc["banner_multiplier"]?.toInt() ?: 3}"))
            }
            val zoneFt = spacingRadiusFt(densityPop, sc, hotCount)
            val dup = dupFactor(nearestSignFt, zoneFt, sc, otherRadiusFt)
            val zoneTxt = fmtDistance(zoneFt) + if (densityTown.isNotBlank()) " ($densityTown)" else " (rural)"
            val hotTxt = if (hotCount > 0) " · $hotCount businesses near" else ""
            /**
             * dup drops below 1 only when a distance is given. The null check lets it be used as
             * non-null here.
             */
            val dupTxt = if (dup < 0.999 && nearestSignFt != null)
                " · a sign ${fmtDistance(nearestSignFt)} away" else ""
            val dupFactorTxt = if (dup < 0.999)
                "×${"%.2f".format(dup)} — ${((1 - dup) * 100).roundToInt()}% lost" else "clean"
            lines.add(Line("Sign pollution", "zone here $zoneTxt$hotTxt$dupTxt", dupFactorTxt))
            pts *= dup

            // Per-venue bonus.
            val vb = venueBonus(venueMiles, priorAtVenue, sc)
            if (vb > 1.0) {
                pts *= vb
                lines.add(Line("Venue bonus",
                    "sign ${priorAtVenue + 1} of ${(sc["venue_bonus_count"] ?: 4.0).toInt()} at the venue",
                    "×${vb.toInt()}"))
            } else if (venueMiles != null && venueMiles <= (sc["venue_bonus_radius_miles"] ?: 0.5)) {
                lines.add(Line("Venue bonus",
                    "already used ${(sc["venue_bonus_count"] ?: 4.0).toInt()} venue signs", "—"))
            }

            // Zone bonus: each business in the zone adds hotspot_bonus_per, capped.
            if (hotInZone > 0) {
                // Each business adds 0.15: five give 1.75, and ten or more stop at the 2.5 cap.
                val f = min(1.0 + (sc["hotspot_bonus_per"] ?: 0.15) * hotInZone, sc["hotspot_max_factor"] ?: 2.5)
                pts *= f
                val near = hotspot?.let { " · nearest ${it.first}" + if (it.second.isNotBlank()) " (${it.second})" else "" } ?: ""
                lines.add(Line("Businesses in zone", "$hotInZone$near", "×${"%.2f".format(f)}"))
            } else {
                lines.add(Line("Businesses in zone", "none", "no bonus"))
            }

            val lf = leadFactor(lead, sc)
            /**
             * Without a show date there is neither a line nor a multiplier.
             */
            if (lead != null) {
                pts *= lf
                lines.add(Line("Lead time", leadLabel(lead),
                    if (lf >= 1.0) "×${"%.2f".format(lf)}" else "×${"%.2f".format(lf)} — earlier pays more"))
            }

            val beast = beastFactor(priorInShift, sc)
            if (beast > 1.0) {
                pts *= beast
                lines.add(Line("🔥 Beast mode", "sign ${priorInShift + 1} this shift — " +
                    "past the ${(sc["daily_sign_target"] ?: 100.0).toInt()} target",
                    "×${"%.2f".format(beast)}"))
            }

            val cap = sc["motorway_max_points"] ?: 200.0
            /**
             * Both caps apply before the area rate, so a payMultiplier above 1 can lift the final
             * total past them.
             */
            if (highway == "motorway" && pts > cap) {
                pts = cap
                lines.add(Line("Interstate cap", "interstate signs never pay more than ${cap.toInt()}", "= ${cap.toInt()}"))
            }

            val maxPts = (sc["max_placement_points"] ?: 400.0)
            if (pts > maxPts) {
                pts = maxPts
                lines.add(Line("Max per sign", "no single sign pays more than ${maxPts.toInt()}", "= ${maxPts.toInt()}"))
            }

            if (abs(payMultiplier - 1.0) > 0.001) {
                pts *= payMultiplier
                lines.add(Line("Area rate", "this show's pay rate", "×${"%.2f".format(payMultiplier)}"))
            }
            // Every sign earns at least 1 point, however small the product of the factors.
            return Explained(max(pts.roundToInt(), 1), lines)
        }

        /** Points for a placement without the itemized breakdown. */
        fun placementPoints(impressionsDay: Int?, signType: String, pop: Int,
                            nearestSignFt: Double?, densityPop: Int, sc: Map<String, Double>,
                            venueMiles: Double? = null, priorAtVenue: Int = 99,
                            hotCount: Int = 0): Int {
            // Unlike explain, this leaves out the venue distance factor, road class,
            // businesses-in-zone bonus, lead time and caps. It also assumes the other sign's zone
            // matches this one, so the two can give different totals.
            val impressions = (impressionsDay ?: (sc["class_fallback_aadt"] ?: 400.0).toInt()).toDouble()
            var pts = (sc["points_per_impression"] ?: 0.01) * impressions * popFactor(pop, sc)
            if (signType == "banner") pts *= (sc["banner_multiplier"] ?: 3.0)
            pts *= dupFactor(nearestSignFt, spacingRadiusFt(densityPop, sc, hotCount), sc)
            return max((pts * venueBonus(venueMiles, priorAtVenue, sc)).roundToInt(), 1)
        }
    }
}
