package us.zalnonix.promoters.rules

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader
import org.json.JSONArray
import org.json.JSONObject

/**
 * City and county boundary polygons, read from a GeoJSON-like feature list,
 * with point lookup and the parser for the jurisdiction directory.
 */
class Jurisdictions private constructor(
    val areas: List<Area>,
    val version: Long,
) {

    /** One city or county boundary: identity, rings and the outer rings' bounding box. */
    class Area(
        val id: String,
        val level: String,
        val name: String,
        val state: String,
        val pop: Int,
        /** Rings as flat [lon0,lat0,lon1,lat1,…]; outer flags alongside. */
        val rings: List<DoubleArray>,
        val outer: BooleanArray,
        val minLat: Double,
        val maxLat: Double,
        val minLon: Double,
        val maxLon: Double,
    )

    /** Who answers at this point: a city and/or county, each possibly absent. */
    data class Here(val city: Area?, val county: Area?)

    /** A directory entry; [recent] holds rows like "date · kind · note". */
    data class Record(
        val id: String,
        val name: String,
        val state: String,
        val level: String,
        val status: String,
        val rules: String,
        val notes: String,
        val issues: Int,
        val recent: List<String>,
    )

    // An outer ring is followed by its holes; a point counts if it is in an outer ring and none of its holes.
    private fun contains(a: Area, lat: Double, lon: Double): Boolean {
        /**
         * Cheap reject first; the box spans outer rings only, which is enough because holes lie
         * inside them.
         */
        if (lat < a.minLat || lat > a.maxLat || lon < a.minLon || lon > a.maxLon) return false
        var i = 0
        var inside = false
        while (i < a.rings.size) {
            // A hole with no outer ring before it is passed over.
            if (!a.outer[i]) { i++; continue }
            var c = inRing(a.rings[i], lat, lon)
            var j = i + 1
            // The non-outer rings after an outer ring are its holes; the scan stops at the next
            // outer ring.
            while (j < a.rings.size && !a.outer[j]) {
                // Once the point falls in one hole, further holes need no test.
                if (c && inRing(a.rings[j], lat, lon)) c = false
                j++
            }
            if (c) inside = true
            i = j
        }
        return inside
    }

    private fun inRing(r: DoubleArray, lat: Double, lon: Double): Boolean {
        var c = false
        val n = r.size / 2
        var j = n - 1
        for (i in 0 until n) {
            val xi = r[i * 2]; val yi = r[i * 2 + 1]
            val xj = r[j * 2]; val yj = r[j * 2 + 1]
            // Even-odd ray cast: each edge the eastward ray from the point crosses flips the
            // result. j trails i, so the closing edge from the last point back to the first is
            // always tested. The division only runs when the edge straddles lat, so yj - yi is
            // never zero.
            if (((yi > lat) != (yj > lat)) &&
                (lon < (xj - xi) * (lat - yi) / (yj - yi) + xi)
            ) c = !c
            j = i
        }
        return c
    }

    /**
     * The most populous containing city and the most populous containing
     * county; anything not at level "city" counts as a county.
     */
    fun lookup(lat: Double, lon: Double): Here {
        var city: Area? = null
        var county: Area? = null
        for (a in areas) {
            if (!contains(a, lat, lon)) continue
            if (a.level == "city") {
                // Strict comparison: on equal population the area listed first is kept.
                if (city == null || a.pop > city.pop) city = a
            } else {
                if (county == null || a.pop > county.pop) county = a
            }
        }
        return Here(city, county)
    }

    /**
     * Linear scan; after merge an id may repeat, and the first match wins.
     */
    fun byId(id: String): Area? = areas.firstOrNull { it.id == id }

    companion object {
        // Jurisdiction status values.
        const val FRIENDLY = "friendly"
        const val HARASSING = "harassing"
        const val PROSECUTING  = "prosecuting"
        const val UNKNOWN = "unknown"

        /** True for a prosecuting status. */
        fun blocks(status: String?) = status == PROSECUTING
        /** True for a harassing status. */
        fun warns(status: String?) = status == HARASSING

        /** Read the boundary JSON by streaming it. */
        operator fun invoke(json: String): Jurisdictions = fromReader(JsonReader(StringReader(json)))

        fun fromReader(r: JsonReader): Jurisdictions {
            var version = 0L
            val out = ArrayList<Area>()
            r.beginObject()
            // Unknown keys are skipped; version stays 0 if absent.
            while (r.hasNext()) when (r.nextName()) {
                "version" -> version = r.nextLong()
                "features" -> {
                    r.beginArray()
                    while (r.hasNext()) readFeature(r)?.let(out::add)
                    r.endArray()
                }
                else -> r.skipValue()
            }
            r.endObject()
            return Jurisdictions(out, version)
        }

        /** Combine all areas; the version is the highest of the parts, or 0 for none. */
        fun merge(parts: List<Jurisdictions>): Jurisdictions =
            Jurisdictions(parts.flatMap { it.areas }, (parts.maxOfOrNull { it.version } ?: 0L))

        private fun readFeature(r: JsonReader): Area? {
            var id = ""; var level = ""; var name = ""; var state = ""; var pop = 0
            val rings = ArrayList<DoubleArray>(); val outer = ArrayList<Boolean>()
            // The box starts inverted, so the first outer point sets all four bounds.
            var minLat = 90.0; var maxLat = -90.0; var minLon = 180.0; var maxLon = -180.0
            fun readRing(r: JsonReader, isOuter: Boolean) {
                val buf = ArrayList<Double>()
                r.beginArray()
                while (r.hasNext()) {
                    r.beginArray()
                    val lon = r.nextDouble(); val lat = r.nextDouble()
                    // Extra coordinate values, such as altitude, are skipped.
                    while (r.hasNext()) r.skipValue()
                    r.endArray()
                    buf.add(lon); buf.add(lat)
                    if (isOuter) {
                        if (lat < minLat) minLat = lat
                        if (lat > maxLat) maxLat = lat
                        if (lon < minLon) minLon = lon
                        if (lon > maxLon) maxLon = lon
                    }
                }
                r.endArray()
                rings.add(buf.toDoubleArray()); outer.add(isOuter)
            }
            // The first ring of a polygon is its outer ring, the rest are holes.
            fun readPolygon(r: JsonReader) {
                r.beginArray(); var i = 0
                while (r.hasNext()) { readRing(r, i == 0); i++ }
                r.endArray()
            }
            r.beginObject()
            while (r.hasNext()) when (r.nextName()) {
                "properties" -> {
                    r.beginObject()
                    while (r.hasNext()) when (r.nextName()) {
                        "id" -> id = r.nextString()
                        "level" -> level = r.nextString()
                        "name" -> name = r.nextString()
                        "state" -> state = r.nextString()
                        "pop" -> if (r.peek() == JsonToken.NULL) { r.nextNull(); pop = 0 } else pop = r.nextInt()
                        else -> r.skipValue()
                    }
                    r.endObject()
                }
                "geometry" -> {
                    r.beginObject(); var type = ""
                    while (r.hasNext()) when (r.nextName()) {
                        "type" -> type = r.nextString()
                        "coordinates" -> {
                            // Only a type read before "coordinates" counts. Any other value,
                            // including none, is read as a list of polygons.
                            if (type == "Polygon") readPolygon(r)
                            else { r.beginArray(); while (r.hasNext()) readPolygon(r); r.endArray() }
                        }
                        else -> r.skipValue()
                    }
                    r.endObject()
                }
                else -> r.skipValue()
            }
            r.endObject()
            // Features with a blank id or no rings yield null, and fromReader leaves them out.
            return if (id.isBlank() || rings.isEmpty()) null else
                Area(id, level, name, state, pop, rings, outer.toBooleanArray(),
                    minLat, maxLat, minLon, maxLon)
        }

        /** Parse the jurisdiction directory into records keyed by id. */
        fun parseDirectory(json: String): Map<String, Record> {
            val items = JSONObject(json).getJSONArray("items")
            val out = HashMap<String, Record>()
            for (i in 0 until items.length()) {
                val j = items.getJSONObject(i)
                val rec = j.optJSONArray("recent") ?: JSONArray()
                // A later item with the same id replaces the earlier one.
                out[j.getString("id")] = Record(
                    id = j.getString("id"),
                    name = j.getString("name"),
                    state = j.optString("state"),
                    level = j.optString("level"),
                    status = j.optString("status", UNKNOWN),
                    rules = j.optString("rules"),
                    notes = j.optString("notes"),
                    issues = j.optInt("issues"),
                    recent = (0 until rec.length()).map { k ->
                        val r = rec.getJSONObject(k)
                        "${r.optString("ts").take(10)} · ${r.optString("kind").replace('_', ' ')}" +
                            (r.optString("note").takeIf { it.isNotBlank() }?.let { " · $it" } ?: "")
                    },
                )
            }
            return out
        }
    }
}
