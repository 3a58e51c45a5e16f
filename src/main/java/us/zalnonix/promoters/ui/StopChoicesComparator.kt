/*
 * Orders stop candidates by haversine distance in feet from a fixed reference point, nearest
 * first.
 */
package us.zalnonix.promoters.ui

import kotlin.comparisons.compareValues
import us.zalnonix.promoters.rules.Rules
import us.zalnonix.promoters.ui.MainActivity.Cand

class StopChoicesComparator(
    private val lat: Double,
    private val lon: Double,
) : Comparator<Cand> {
    /**
     * Both distances are recomputed on each comparison, and equal distances compare as zero.
     */
    override fun compare(a: Cand, b: Cand): Int =
        compareValues(Rules.haversineFt(lat, lon, a.lat, a.lon), Rules.haversineFt(lat, lon, b.lat, b.lon))
}
