package us.zalnonix.promoters.nav

import java.util.HashSet
import java.util.LinkedHashSet
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import us.zalnonix.promoters.rules.Rules

/** One mile in feet. */
private const val MILE_FT = 5280.0

/**
 * Turn-by-turn engine. Matches GPS fixes onto the route legs and works out
 * the spoken cues for each maneuver.
 *
 * Call [update] on every GPS fix; speak [State] via [speech].
 */
class Navigator(val legs: List<Leg>) {

    // Cue keys already spoken, so each cue is said at most once.
    private val spokenFor = HashSet<String>()

    // Matched shape segment from the last update; the next match starts its
    // window there.
    private var lastSeg = 0

    /** Index of the leg currently being navigated. */
    var legIndex = 0
        private set

    // Timestamp when the rider first went off-route (-1 = on route); feeds reroute.
    private var offSince = -1L

    /** Projection of the last fix onto the active leg's polyline. */
    var snapLat = Double.NaN
    var snapLon = Double.NaN
    var snapOffFt = Double.MAX_VALUE
    /** Phase the most recent speech() call used. */
    var lastPhase = ""

    /** Shape segment matched by the last [update]. */
    val currentSeg: Int
        get() = lastSeg

    class Maneuver(
        val instruction: String,
        val verbalPre: String,
        val verbalPost: String,
        val type: Int,
        val lengthMi: Double,
        val begin: Int,      // shape index this maneuver starts at
        val end: Int,        // shape index it ends at
        val street: String   // road/street name this maneuver runs on ("" = none)
    )

    /**
     * One navigable leg with cumulative shape-point distances (feet) so
     * progress lookups are cheap. [limits] holds one `{begin, end, limit}`
     * entry per shape stretch.
     */
    class Leg(
        val points: List<DoubleArray>,   // [lat, lon]
        val maneuvers: List<Maneuver>,
        val distanceMi: Double,
        val timeS: Int,
        val limits: List<IntArray> = emptyList() // {begin, end, limit}
    ) {
        val cum = DoubleArray(points.size)
        init {
            for (i in 1 until points.size)
                cum[i] = cum[i - 1] + Rules.haversineFt(
                    points[i - 1][0], points[i - 1][1], points[i][0], points[i][1])
        }

        /** Limit at shape segment [seg], or null when none is set or it is not positive. */
        fun limitAt(seg: Int): Int? =
            limits.firstOrNull { seg >= it[0] && seg < maxOf(it[1], it[0] + 1) }
                ?.let { if (it[2] > 0) it[2] else null }
    }

    /** Closest segment of [leg] to a lat/lon: segment index, fraction along it and offset (ft). */
    private fun project(leg: Leg, lat: Double, lon: Double, fromSeg: Int = 0): Triple<Int, Double, Double> {
        var bestSeg = 0; var bestT = 0.0; var bestOff = Double.MAX_VALUE
        val k = cos(Math.toRadians(lat))
        for (i in max(0, fromSeg) until leg.points.size - 1) {
            val ax = (leg.points[i][1] - lon) * k
            val ay = leg.points[i][0] - lat
            val bx = (leg.points[i + 1][1] - lon) * k
            val by = leg.points[i + 1][0] - lat
            val dx = bx - ax; val dy = by - ay
            val len2 = dx * dx + dy * dy
            val t = (if (len2 == 0.0) 0.0 else -(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0)
            val px = ax + t * dx; val py = ay + t * dy
            val off = sqrt(px * px + py * py) * 364000.0
            // A later segment must be more than 25 ft closer to win, which
            // biases the match toward earlier segments.
            if (off + (if (i > bestSeg) 25.0 else 0.0) < bestOff) {
                bestOff = off; bestSeg = i; bestT = t
            }
        }
        return Triple(bestSeg, bestT, bestOff)
    }

    /**
     * Like [project] but only inside a window around [around]:
     * 5 segments behind and [span] ahead.
     */
    private fun projectWindow(
        leg: Leg, lat: Double, lon: Double, around: Int, span: Int = 60
    ): Triple<Int, Double, Double> {
        val lo = (around - 5).coerceAtLeast(0)
        val hi = (around + span).coerceAtMost(leg.points.size - 2)
        var bestSeg = lo; var bestT = 0.0; var bestOff = Double.MAX_VALUE
        val k = cos(Math.toRadians(lat))
        for (i in lo..hi) {
            val ax = (leg.points[i][1] - lon) * k
            val ay = leg.points[i][0] - lat
            val bx = (leg.points[i + 1][1] - lon) * k
            val by = leg.points[i + 1][0] - lat
            val dx = bx - ax; val dy = by - ay
            val len2 = dx * dx + dy * dy
            val t = (if (len2 == 0.0) 0.0 else -(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0)
            val px = ax + t * dx; val py = ay + t * dy
            val off = sqrt(px * px + py * py) * 364000.0
            if (off + (if (i > bestSeg) 25.0 else 0.0) < bestOff) {
                bestOff = off; bestSeg = i; bestT = t
            }
        }
        return Triple(bestSeg, bestT, bestOff)
    }

    data class State(
        val legIndex: Int,
        val maneuverIndex: Int,
        val distToManeuverFt: Double,
        val distToStopFt: Double,
        val offRouteFt: Double,
        val remaining: List<DoubleArray>,
        val arrivedLeg: Boolean,   // reached the current leg's destination
        val done: Boolean,
        val quickNext: Maneuver? = null,
        val quickNextFt: Double = 0.0
    )

    /**
     * Advance with a GPS fix. A fix farther than [offRouteFt] from the route
     * counts as off route.
     */
    fun update(
        lat: Double, lon: Double, nowMs: Long,
        arriveFt: Double = 150.0,
        offRouteFt: Double = 200.0,
        offRouteMs: Long = 8000L
    ): State {
        if (legIndex >= legs.size)
            return State(legIndex, 0, 0.0, 0.0, 0.0, emptyList(), false, true)
        // The state describes the leg this fix was matched on, even when arrival moves on.
        val li = legIndex
        val leg = legs[li]
        // Prefer the rider's own corridor; a genuine detour is caught by trying
        // the full trace once this far exceeds the off-route trigger.
        var (seg, t, off) = projectWindow(leg, lat, lon, lastSeg)
        if (off > offRouteFt) {
            val full = project(leg, lat, lon)
            if (full.third < off) { seg = full.first; t = full.second; off = full.third }
        }
        lastSeg = seg
        // Snapped point on the matched segment.
        val a = leg.points[seg]; val b = leg.points[min(seg + 1, leg.points.size - 1)]
        snapLat = a[0] + (b[0] - a[0]) * t; snapLon = a[1] + (b[1] - a[1]) * t
        snapOffFt = off
        val along = leg.cum[seg] + (leg.cum[seg + 1] - leg.cum[seg]) * t
        val total = leg.cum.last()

        // Distance to the stop: remaining route plus the straight-line distance
        // to the stop, capped at the off-route offset.
        val straightFt = Rules.haversineFt(lat, lon, leg.points.last()[0], leg.points.last()[1])
        val distToStop = (total - along) + straightFt.coerceAtMost(off)

        // upcoming maneuver = first whose start is still ahead
        var mi = leg.maneuvers.indexOfFirst { leg.cum[it.begin.coerceIn(0, leg.cum.size - 1)] > along + 30 }
        if (mi < 0) mi = leg.maneuvers.size - 1
        val mv = leg.maneuvers[mi]
        val distToMan = (leg.cum[mv.begin.coerceIn(0, leg.cum.size - 1)] - along).coerceAtLeast(0.0)

        // Arrival: within arriveFt of the stop, and either at most 300 ft of
        // route left or more than 60 ft off the route.
        var endArrived = Rules.haversineFt(lat, lon, leg.points.last()[0], leg.points.last()[1]) <= arriveFt &&
            (total - along <= 300 || off > 60)
        if (endArrived) {
            legIndex++
            spokenFor.clear()
            offSince = -1L
            lastSeg = 0
        }

        // Off-route timer: runs while the fix is beyond offRouteFt.
        if (off > offRouteFt) { if (offSince < 0) offSince = nowMs } else offSince = -1L

        // Maneuver that follows this one closely, if any.
        val next = quickNext(leg, mi)
        return State(
            li, mi, distToMan, distToStop, off, emptyList(),
            endArrived, legIndex >= legs.size,
            next, if (next != null) mv.lengthMi * MILE_FT else 0.0
        )
    }

    /**
     * Every line that may be spoken for [legIndex], without duplicates:
     *  - each maneuver's verbal_pre and raw instruction,
     *  - far calls at each far-call distance,
     *  - heads-up combos and merged turns for quick follow-ons.
     */
    fun phrases(legIndex: Int = this.legIndex): List<String> {
        val leg = legs.getOrNull(legIndex) ?: return emptyList()
        val out = LinkedHashSet<String>()
        leg.maneuvers.forEachIndexed { i, mv ->
            val next = quickNext(leg, i)
            if (next != null) {
                HEADS.forEach { (_, words) ->
                    out.add("Heads up: in $words, ${lower(mv.instruction)}, then in " +
                        "${ft(mv.lengthMi * MILE_FT)}, ${lower(next.instruction)}.")
                }
                out.add("${mv.instruction.trimEnd()}, then right away ${lower(next.instruction)}.")
                out.add("${mv.instruction.trimEnd()}, then immediately ${lower(next.instruction)}.")
                out.add("${next.instruction.trimEnd()} now.")
                for (d in 150..550 step 50) out.add("${next.instruction.trimEnd()}${ft(d.toDouble())}.")
            }
            if (mv.verbalPre.isNotBlank()) out.add(mv.verbalPre)
            if (mv.instruction.isNotBlank()) {
                out.add(mv.instruction) // the near call, spoken exactly as written
                FAR_FT.forEach { d -> out.add(farCall(leg, i, d, next)) }
            }
        }
        return out.toList()
    }

    /** Road the rider is leaving ("" if unmapped) + road the turn is onto. */
    fun roads(legIndex: Int, maneuverIndex: Int): Pair<String, String> {
        val leg = legs.getOrNull(legIndex) ?: return "" to ""
        val current = (maneuverIndex - 1 downTo 0)
            .map { leg.maneuvers[it].street }.firstOrNull { it.isNotBlank() } ?: ""
        return current to (leg.maneuvers.getOrNull(maneuverIndex)?.street ?: "")
    }

    /** Far call for maneuver [i] at [ft] feet, naming the current road when known. */
    private fun farCall(leg: Leg, i: Int, ft: Int, next: Maneuver?): String {
        val mv = leg.maneuvers[i]
        val nowOn = roads(legs.indexOf(leg), i).first
        // The maneuver leaves the current road when it is a turn onto an
        // unnamed street or onto a differently named one.
        val leaving = isTurn(mv) &&
            (mv.street.isBlank() || !mv.street.equals(nowOn, ignoreCase = true))
        val head = if (nowOn.isNotBlank()) "${if (leaving) "From" else ""} $nowOn$ft feet "
            else "$ft feet, "
        return head + lower(mv.instruction) +
            (if (next != null) " then right away ${lower(next.instruction)}" else "")
    }

    /** The following maneuver when [mi] is a short turn followed by another turn, else null. */
    private fun quickNext(leg: Leg, mi: Int): Maneuver? {
        val mv = leg.maneuvers.getOrNull(mi) ?: return null
        val next = leg.maneuvers.getOrNull(mi + 1) ?: return null
        return if (mv.lengthMi * MILE_FT < SHORT_FT && isTurn(next) && isTurn(mv)) next else null
    }

    /** Maneuver types 1–6 and 8 don't count as turns. */
    private fun isTurn(mv: Maneuver): Boolean = when (mv.type) {
        1, 2, 3, 4, 5, 6, 8 -> false
        else -> true
    }

    private fun lower(s: String): String {
        val t = s.trimEnd()
        return if (t.isEmpty()) t else t[0].lowercase() + t.substring(1)
    }

    /** Round feet down to a multiple of 50 ft, at least 50 ft. */
    private fun ft(ft: Double): String =
        "${(ft / 50).toInt().coerceAtLeast(1) * 50} feet"

    /**
     * Route bearing (degrees, geographic) from the start of the last matched
     * segment to the shape point about [aheadFt] further along the route.
     * Null when no leg is active.
     */
    fun routeBearing(aheadFt: Double = 400.0): Double? {
        val leg = legs.getOrNull(legIndex) ?: return null
        val seg = lastSeg.coerceIn(0, leg.points.size - 2)
        val a = leg.points[seg]
        var j = seg + 1
        while (j < leg.points.size - 1 && leg.cum[j] - leg.cum[seg] < aheadFt) j++
        val b = leg.points[j]
        val la1 = Math.toRadians(a[0]); val la2 = Math.toRadians(b[0])
        val dLo = Math.toRadians(b[1] - a[1])
        val y = sin(dLo) * cos(la2)
        val x = cos(la1) * sin(la2) - sin(la1) * cos(la2) * cos(dLo)
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    fun needsReroute(nowMs: Long, offRouteMs: Long = 8000L): Boolean =
        offSince >= 0 && nowMs - offSince > offRouteMs

    /**
     * One-shot spoken phrase for this state, or null. Each phase is spoken at
     * most once per maneuver:
     *  - quick: the turn right after a short previous turn;
     *  - heads: "Heads up: in X, …, then in N, …" for a quick follow-on;
     *  - far: the far call between 120 and 900 ft;
     *  - now: the prompt itself, with the follow-on appended when there is one.
     */
    fun speech(st: State): String? {
        lastPhase = ""
        if (st.done || st.legIndex >= legs.size) return null
        val leg = legs[st.legIndex]
        val mv = leg.maneuvers.getOrNull(st.maneuverIndex) ?: return null
        val key = "${st.legIndex}:${st.maneuverIndex}"
        // Type 27 maneuvers are never announced; mark their cues as spoken.
        if (mv.type == 27) { spokenFor.add(key); spokenFor.add("$key:now"); return null }

        val next = if (mv.type == 26) null else st.quickNext
        // The previous maneuver was a short turn leading straight into this one.
        val prevShort = st.maneuverIndex > 0 && leg.maneuvers[st.maneuverIndex - 1].let {
            it.lengthMi * MILE_FT < SHORT_FT && isTurn(it)
        } && isTurn(mv)
        val text = when {
            prevShort && st.distToManeuverFt < SHORT_FT && spokenFor.add("$key:quick") -> {
                spokenFor.add(key)
                lastPhase = "quick"
                if (st.distToManeuverFt < 150) {
                    spokenFor.add("$key:now")
                    "${mv.instruction.trimEnd()} now."
                } else "${mv.instruction.trimEnd()}${ft(st.distToManeuverFt)}."
            }
            next != null && st.distToManeuverFt in 900.0..2000.0 &&
                spokenFor.add("$key:heads") -> {
                lastPhase = "heads"
                "Heads up: in ${headsWords(st.distToManeuverFt)}, ${lower(mv.instruction)}, then " +
                    "in ${ft(st.quickNextFt)}, ${lower(next.instruction)}."
            }
            st.distToManeuverFt in 120.0..900.0 && spokenFor.add(key) -> {
                lastPhase = ""
                farCall(leg, st.maneuverIndex, farFt(st.distToManeuverFt), next)
            }
            st.distToManeuverFt < 120 && spokenFor.add("$key:now") -> {
                lastPhase = "now"
                if (next != null)
                    "${mv.instruction.trimEnd()}, then immediately ${lower(next.instruction)}."
                else mv.instruction
            }
            else -> null
        }
        return if (text != null && text.isNotBlank()) text else null
    }

    companion object {
        /** A maneuver shorter than this (feet) counts as quickly followed by the next. */
        const val SHORT_FT = 600.0

        /** Far-call distances in feet. */
        val FAR_FT = listOf(800, 500, 300)
        val HEADS = listOf(1750 to "four tenths of a mile",
            1250 to "three tenths of a mile", 0 to "a thousand feet")

        fun headsWords(ft: Double): String =
            HEADS.first { ft >= it.first }.second

        /** Far-call bucket for a distance to the maneuver. */
        fun farFt(ft: Double): Int = when {
            ft >= 700 -> 800
            ft >= 400 -> 500
            else -> 300
        }

        /** Decodes an encoded polyline into [lat, lon] pairs. */
        fun decode(encoded: String, precision: Double = 1e6): List<DoubleArray> {
            val out = mutableListOf<DoubleArray>()
            var idx = 0; var lat = 0L; var lon = 0L
            while (idx < encoded.length) {
                var shift = 0; var result = 0L; var b: Int
                do { b = encoded[idx++].code - 63; result = result or ((b and 0x1f).toLong() shl shift); shift += 5 }
                while (b >= 0x20)
                lat += if (result and 1L != 0L) (result shr 1).inv() else result shr 1
                shift = 0; result = 0L
                do { b = encoded[idx++].code - 63; result = result or ((b and 0x1f).toLong() shl shift); shift += 5 }
                while (b >= 0x20)
                lon += if (result and 1L != 0L) (result shr 1).inv() else result shr 1
                out.add(doubleArrayOf(lat / precision, lon / precision))
            }
            return out
        }

        /** Distance label: "now", rounded feet, or the mile format. */
        fun fmtFt(ft: Double): String = when {
            ft < 25 -> "now"
            ft < 300 -> "${(ft / 50).toInt() * 50}"
            ft < 1000 -> "${(ft / 100).toInt() * 100}"
            else -> "".format(ft / MILE_FT)
        }

        fun arrow(type: Int): String = when (type) {
            4, 5, 6 -> ""
            9, 10, 11, 12, 13 -> ""
            14, 15, 16, 17, 18 -> ""
            19, 20 -> ""
            21, 22 -> ""
            23, 24, 25 -> ""
            26, 27 -> ""
            37, 38 -> ""
            else -> ""
        }
    }
}
