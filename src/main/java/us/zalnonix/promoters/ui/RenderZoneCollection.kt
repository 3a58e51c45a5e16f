package us.zalnonix.promoters.ui

import org.maplibre.geojson.FeatureCollection
import us.zalnonix.promoters.data.SignRow
import us.zalnonix.promoters.net.ConfigOut
import us.zalnonix.promoters.rules.Rules

/** Builds the zone circles around the given signs, each sized by the sign's own
 *  spacing or, when it has none, by a guess from the nearest town that is cached
 *  per sign. Pure computation; callers decide where the FeatureCollection lands. */
internal suspend fun MainActivity.renderZoneCollection(
    list: List<SignRow>,
    cfg: ConfigOut?,
    sc: Map<String, Double>,
): FeatureCollection {
    val zoneFeats = list.flatMap { sg ->
        // rows without a stored spacing get a guess from the nearest town, cached per sign
        val ft = sg.spacingFt ?: zoneGuess.getOrPut(sg.id) {
            // The town search radius defaults to 3.0 when sc lacks the key.
            val (pop, _) = Rules.Scoring.nearestPop(sg.lat, sg.lon, cfg?.places.orEmpty(), sc["dup_density_radius_miles"] ?: 3.0)
            Rules.Scoring.spacingRadiusFt(pop, sc)
        }
        // Feet to metres, e.g. 500 ft / 3.2808 ≈ 152.4 m.
        MapStyle.zoneFeatures(sg.lat, sg.lon, ft / Rules.FT_PER_M)
    }
    return FeatureCollection.fromFeatures(zoneFeats)
}
