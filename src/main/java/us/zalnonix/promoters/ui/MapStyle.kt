package us.zalnonix.promoters.ui

import java.io.File
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

/**
 * Map styling. The base layers come from the per-state base MBTiles packs
 * (or the server's vector tiles, or OSM raster as a last resort; fonts are
 * bundled in assets/fonts); ground imagery is USGS or Esri, plus NAIP tiles
 * from the server; traffic is the `roads` source-layer of the "all" traffic
 * pack, styled as MAGNITUDE (line width) + WORTH (line colour).
 */
object MapStyle {
    const val TRAFFIC_SOURCE = "traffic"
    const val TRAFFIC_LAYER = "traffic-lines"
    /** Pack folder holding the traffic and hotspot packs. */
    const val TRAFFIC_SET = "all"
    const val HOT_SOURCE = "hotspots"
    const val HOT_LAYER = "hotspot-dots"
    const val HALO_LAYER = "hotspot-halo"
    const val SAT_SOURCE = "sat"
    // Ground imagery. sat = USGS National Map imagery (maxzoom 16), or Esri
    // World Imagery when an Esri key is set; sat-naip = NAIP tiles from the
    // server from zoom 12 up, only used without an Esri key.
    const val SAT_LAYER = "sat"
    const val NAIP_SOURCE = "naip"
    const val NAIP_LAYER = "sat-naip"

    /** Every base-map imagery layer, toggled as a unit. */
    val SAT_LAYERS = listOf(SAT_LAYER, NAIP_LAYER)
    const val ZONE_SOURCE = "sign-zones"
    const val ZONE_LAYER = "sign-zones-fill"

    // Sign-zone appearance: 5 concentric depth bands per sign, each painted
    // by interpolating a colour gradient (edge tint -> mid -> core shade).
    // Depth is the "t" property (0 outer .. 1 core). The colour scheme is one
    // of ZONE_SCHEMES.
    const val ZONE_RINGS = 5

    /** One sign-zone palette: a display label plus the three depth stops
     *  (outer band -> mid -> core shade). */
    data class ZoneScheme(
        val key: String,
        val label: String,
        val edge: IntArray,
        val mid: IntArray,
        val core: IntArray,
    ) {
        /** Opaque ARGB colour of the mid stop. */
        val swatch: Int
            get() = (0xFF shl 24) or (mid[0] shl 16) or (mid[1] shl 8) or mid[2]
    }
    // The six sign-zone palettes. Red is the default and the fallback.
    val ZONE_SCHEMES = listOf(
        ZoneScheme("red", "Red",
            intArrayOf(239, 68, 68), intArrayOf(249, 115, 22), intArrayOf(254, 226, 226)),
        ZoneScheme("green", "Green",
            intArrayOf(22, 163, 74), intArrayOf(132, 204, 22), intArrayOf(220, 252, 231)),
        ZoneScheme("blue", "Blue",
            intArrayOf(37, 99, 235), intArrayOf(56, 189, 248), intArrayOf(224, 242, 254)),
        ZoneScheme("purple", "Purple",
            intArrayOf(126, 34, 206), intArrayOf(217, 70, 239), intArrayOf(243, 232, 255)),
        ZoneScheme("amber", "Amber",
            intArrayOf(217, 119, 6), intArrayOf(250, 204, 21), intArrayOf(254, 249, 195)),
        ZoneScheme("white", "White",
            intArrayOf(148, 163, 184), intArrayOf(226, 232, 240), intArrayOf(255, 255, 255)),
    )

    /** Look up a zone palette by key, falling back to red. */
    fun zoneScheme(key: String): ZoneScheme =
        ZONE_SCHEMES.firstOrNull { it.key == key } ?: ZONE_SCHEMES[0]

    /** Per-band interpolation: depth 0 (outer) -> edge tint, 0.6 -> mid,
     *  1 (core) -> core shade, for the given scheme. */
    fun zoneColor(key: String): Expression {
        // An unknown key quietly falls back to the red scheme.
        val z = zoneScheme(key)
        return Expression.interpolate(Expression.linear(), Expression.get("t"),
            Expression.stop(0, Expression.rgb(z.edge[0], z.edge[1], z.edge[2])),
            Expression.stop(0.6, Expression.rgb(z.mid[0], z.mid[1], z.mid[2])),
            Expression.stop(1, Expression.rgb(z.core[0], z.core[1], z.core[2])))
    }

    /** Zone fill styling for the given colour scheme. */
    fun zoneLayer(scheme: String = "red"): FillLayer =
        FillLayer(ZONE_LAYER, ZONE_SOURCE).withProperties(
            PropertyFactory.fillAntialias(false),
            PropertyFactory.fillOpacity(0.11f),
            PropertyFactory.fillColor(zoneColor(scheme)),
        )

    /**
     * Concentric depth-band polygons around a sign. The falloff is realised
     * by STACKING translucent fills: ring index r has radius
     * (1 - r/RINGS) of the maximum and carries "t" = depth for [zoneColor].
     * Innermost ring is smallest + core-tinted, outermost largest +
     * edge-tinted.
     */
    fun zoneFeatures(lat: Double, lon: Double, radiusM: Double): List<Feature> =
        (0 until ZONE_RINGS).map { r ->
            val pts = circle(lat, lon, radiusM * (1.0 - r.toDouble() / ZONE_RINGS),
                if (r == 0) 40 else 28)
                .map { Point.fromLngLat(it[0], it[1]) }
            Feature.fromGeometry(Polygon.fromLngLats(listOf(pts))).apply {
                // Ring 0 is the full radius with t = 0 (edge tint) and ring 4 is 0.2 of it with t
                // = 1 (core). The rings are 1.0, 0.8, 0.6, 0.4 and 0.2 of radiusM, with t of 0,
                // 0.25, 0.5, 0.75 and 1. At the centre all five 0.11-opacity fills overlap, for
                // about 1 - 0.89^5 ≈ 0.44 combined opacity.
                addNumberProperty("t", r.toDouble() / (ZONE_RINGS - 1))
            }
        }

    /** Pixel radius of [radiusM] metres at zoom [z] (Web Mercator, 512-px tiles as the map draws). */
    private fun groundRadiusPx(radiusM: Double, lat: Double, z: Double): Float =
        (radiusM / (78271.51696 * cos(Math.toRadians(lat)) / 2.0.pow(z))).toFloat()

    /** Radius expression that keeps [radiusM] metres on the ground at any
     *  zoom; exponential(2) tracks the doubling per zoom level. */
    fun groundRadius(radiusM: Double, lat: Double): Expression =
        Expression.interpolate(Expression.exponential(2.0f), Expression.zoom(),
            Expression.stop(0, groundRadiusPx(radiusM, lat, 0.0)),
            Expression.stop(22, groundRadiusPx(radiusM, lat, 22.0)))

    /** Venue rings: dashed lines coloured by "kind" (bonus / full / max),
     *  each labelled along its line. */
    const val RING_SOURCE = "venue-rings"
    const val RING_LAYER = "venue-rings-line"
    /** Caption layer for the venue rings. */
    const val RING_LABEL = "venue-rings-label"

    /**
     * Any "kind" other than bonus, full or max is drawn slate grey.
     */
    fun ringLayer(): LineLayer =
        LineLayer(RING_LAYER, RING_SOURCE).withProperties(
            PropertyFactory.lineColor(Expression.match(
                Expression.get("kind"),
                Expression.literal("#94A3B8"),
                Expression.stop("bonus", "#22C55E"),
                Expression.stop("full", "#FACC15"),
                Expression.stop("max", "#EF4444"))),
            PropertyFactory.lineWidth(2f),
            PropertyFactory.lineDasharray(arrayOf(3f, 3f)),
            PropertyFactory.lineOpacity(0.8f),
        )

    /** "label" on the line itself (symbol-placement line), so the caption
     *  follows the ring. */
    fun ringLabelLayer(): SymbolLayer =
        SymbolLayer(RING_LABEL, RING_SOURCE).withProperties(
            PropertyFactory.symbolPlacement("line"),
            PropertyFactory.textField(Expression.get("label")),
            PropertyFactory.textFont(arrayOf("Noto Sans Regular")),
            PropertyFactory.textSize(12f),
            PropertyFactory.textColor("#F8FAFC"),
            PropertyFactory.textHaloColor("#0F172A"),
            PropertyFactory.textHaloWidth(1.5f),
            PropertyFactory.symbolSpacing(400f),
        )

    /** Halo around hotspot points: a purple ring (low-opacity fill, stronger
     *  stroke) with a fixed ground radius, shown from zoom 13. */
    fun haloLayer(radiusM: Double, lat: Double): CircleLayer =
        CircleLayer(HALO_LAYER, HOT_SOURCE).apply {
            // This must match the layer name inside the hotspots tiles, or nothing draws.
            sourceLayer = "hotspots"
            // The radius stops only span zooms 13 to 19. Above 19 the interpolation holds the
            // zoom-19 value, so the halo stops tracking its ground size.
            minZoom = 13f
            // Both stops use the single [lat] passed in, so hotspots far from that latitude get
            // halos off by the ratio of their cosines.
            setProperties(
                PropertyFactory.circleRadius(Expression.interpolate(
                    Expression.exponential(2.0f), Expression.zoom(),
                    Expression.stop(13, groundRadiusPx(radiusM, lat, 13.0)),
                    Expression.stop(19, groundRadiusPx(radiusM, lat, 19.0)))),
                PropertyFactory.circleColor("#C084FC"),
                PropertyFactory.circleOpacity(0.18f),
                PropertyFactory.circleStrokeColor("#C084FC"),
                PropertyFactory.circleStrokeOpacity(0.5f),
                PropertyFactory.circleStrokeWidth(1f),
            )
        }

    /** Venue heat dots from the hotspots source-layer. */
    fun hotspotLayer(): CircleLayer =
        CircleLayer(HOT_LAYER, HOT_SOURCE).apply {
            sourceLayer = "hotspots"
            minZoom = 12f  // hides at wide zoom
            setProperties(
                PropertyFactory.circleRadius(Expression.interpolate(
                    Expression.linear(), Expression.zoom(),
                    Expression.stop(12, 3f), Expression.stop(16, 7f))),
                PropertyFactory.circleColor("#C084FC"),
                PropertyFactory.circleStrokeColor("#1E1B4B"),
                PropertyFactory.circleStrokeWidth(1.5f),
                PropertyFactory.circleOpacity(0.9f),
            )
        }

    /** Closed ring of n + 1 [lon, lat] points approximating a circle. */
    fun circle(lat: Double, lon: Double, radiusM: Double, n: Int = 48): List<List<Double>> {
        val out = ArrayList<List<Double>>(n + 1)
        val dLat = radiusM / 111_320.0
        // Longitude degrees shrink by cos(lat). Example: 1,000 m at lat 60 gives dLat ≈ 0.00898°
        // and dLon ≈ 0.01797°. Near the poles cos → 0 and dLon grows without bound.
        val dLon = radiusM / (111_320.0 * cos(Math.toRadians(lat)))
        // Running i to n inclusive brings the last point back to angle 2π, closing the ring as a
        // GeoJSON polygon needs. n = 0 gives a single point at a NaN angle.
        for (i in 0..n) {
            val a = 2 * Math.PI * i / n
            out.add(listOf(lon + dLon * cos(a), lat + dLat * sin(a)))
        }
        return out
    }

    /**
     * MAGNITUDE = line width by AADT, growing with zoom and scaled by
     * [BaseStyle.roadScale]; colour by the WORTH score [worthExpr]. Sits on
     * the `roads` layer of the traffic pack.
     */
    fun trafficLayer(sc: Map<String, Double> = emptyMap(), leadFactor: Double = 1.0): LineLayer =
        LineLayer(TRAFFIC_LAYER, TRAFFIC_SOURCE).apply {
            // This must match the `roads` layer name inside the traffic tiles.
            sourceLayer = "roads"
            setProperties(
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.lineColor(worthColor(sc, leadFactor)),
                // Hidden by default.
                PropertyFactory.lineOpacity(Expression.literal(0f)),
                PropertyFactory.lineWidth(Expression.interpolate(
                    Expression.exponential(1.4f), Expression.zoom(),
                    Expression.stop(8, aadtWidth(BaseStyle.roadScale.toFloat() * 0.6f)),
                    Expression.stop(12, aadtWidth(BaseStyle.roadScale.toFloat() * 1.6f)),
                    Expression.stop(16, aadtWidth(BaseStyle.roadScale.toFloat() * 4.5f)))),
            )
        }

    /**
     * WORTH expression:
     * worth = aadt . ppi . lead_factor . class_factor, capped on motorways.
     */
    fun worthExpr(sc: Map<String, Double>, leadFactor: Double): Expression {
        // Example: aadt 20,000 × 0.01 × lead 1 × class 1 = 200, which lands exactly on the orange
        // stop.
        val ppi = sc["points_per_impression"] ?: 0.01
        // A missing highway tag becomes "", which falls through to the default factor of 1.
        val cls = Expression.match(
            Expression.coalesce(Expression.get("highway"), Expression.literal("")),
            Expression.literal(1f),
            Expression.stop("motorway", (sc["motorway_factor"] ?: 0.3).toFloat()),
            Expression.stop("trunk", (sc["trunk_factor"] ?: 0.7).toFloat()),
            Expression.stop("motorway_link", (sc["ramp_factor"] ?: 1.5).toFloat()),
            Expression.stop("trunk_link", (sc["ramp_factor"] ?: 1.5).toFloat()),
            Expression.stop("primary_link", (sc["ramp_factor"] ?: 1.5).toFloat()),
        )
        // A road with no aadt uses class_fallback_aadt. With the defaults that is 400 × 0.01 = 4,
        // which falls in the grey tier. Worth is read as cents, as WORTH_LEGEND shows.
        val raw = Expression.product(
            Expression.coalesce(Expression.get("aadt"), Expression.literal((sc["class_fallback_aadt"] ?: 400.0).toFloat())),
            Expression.literal((ppi * leadFactor).toFloat()),
            cls,
        )
        // The cap applies only to the exact tag "motorway", not to motorway_link. With the
        // defaults, a 100,000 AADT motorway gives 100000 × 0.01 × 0.3 = 300, capped to 200. That
        // is orange, so motorways never reach the 400 red tier unless motorway_max_points is
        // raised.
        return Expression.switchCase(
            Expression.eq(
                Expression.coalesce(Expression.get("highway"), Expression.literal("")),
                Expression.literal("motorway")),
            Expression.min(raw, Expression.literal((sc["motorway_max_points"] ?: 200.0).toFloat())),
            raw,
        )
    }

    /**
     * Below 15 is grey, and a value exactly on a stop takes that stop's colour. The stops must
     * stay in step with WORTH_LEGEND.
     */
    private fun worthColor(sc: Map<String, Double>, leadFactor: Double): Expression =
        Expression.step(worthExpr(sc, leadFactor), Expression.literal("#6B7280"),
            Expression.stop(15, "#22C55E"),
            Expression.stop(50, "#A3E635"),
            Expression.stop(100, "#FACC15"),
            Expression.stop(200, "#F97316"),
            Expression.stop(400, "#EF4444"),
        )

    /**
     * A missing aadt counts as 0 (0.6 × base), and values above 50,000 clamp at 2.6 × base.
     * Example: at zoom 12 with roadScale 1, base is 1.6, so aadt 15,000 gives 2.88 px.
     */
    private fun aadtWidth(base: Float): Expression =
        Expression.interpolate(Expression.linear(),
            Expression.coalesce(Expression.get("aadt"), Expression.literal(0)),
            Expression.stop(0, 0.6f * base),
            Expression.stop(3_000, base),          // side street
            Expression.stop(15_000, 1.8f * base),  // mid artery
            Expression.stop(50_000, 2.6f * base),  // top avenue
        )

    /** Rounded ≈ vehicle count label for an AADT value. */
    fun fmtAadt(n: Int): String = when {
        // Values are truncated, not rounded: 12,345 gives "≈12,000 cars/day" and 1,999 gives
        // "≈1,900". "%,d" uses the default locale's grouping separator. Negative values fall to
        // the else branch.
        n >= 10_000 -> "≈" + "%,d".format((n / 1000) * 1000) + " cars/day"
        n >= 1_000 -> "≈" + "%,d".format((n / 100) * 100) + " cars/day"
        else -> "≈$n cars/day"
    }

    /** WORTH-tier colour legend ("#hex", label). Mirrors [worthColor]'s steps. */
    val WORTH_LEGEND = listOf(
        "#6B7280" to "< 15¢",
        "#22C55E" to "15¢+",
        "#A3E635" to "50¢+",
        "#FACC15" to "$1+",
        "#F97316" to "$2+",
        "#EF4444" to "$4+",
    )

    // Per-state base packs live under packs/<ST>/<ST>-base.mbtiles, with the
    // offline traffic and hotspot packs alongside in packs/all/.
    fun packsDir(filesDir: File): File = File(filesDir, "packs")
    fun trafficFile(filesDir: File): File = File(packsDir(filesDir), "all/all-traffic.mbtiles")
    /** Every per-state base pack present — one vector source each, all painted
     *  by the same BaseStyle layers. */
    fun baseFiles(filesDir: File): List<File> =
        packsDir(filesDir).listFiles()
            ?.filter { it.isDirectory && it.name != "all" }
            ?.mapNotNull { dir ->
                File(dir, "${dir.name}-base.mbtiles").takeIf { it.exists() }
            } ?: emptyList()

    /** True when the traffic pack and at least one base pack are on disk. */
    fun offlineReady(filesDir: File): Boolean =
        trafficFile(filesDir).exists() && baseFiles(filesDir).isNotEmpty()

    /** Imagery layer; without Esri it stops at zoom 12, where NAIP takes over. */
    private fun satLayer(visible: Boolean, esri: Boolean): JSONObject {
        val layer = JSONObject().put("id", SAT_LAYER).put("type", "raster").put("source", SAT_SOURCE)
        // The layer hides at zoom 12 and above, and NAIP has minzoom 12, so the handoff is exact
        // at zoom 12. The USGS source still lists maxzoom 16, but this layer never asks for those
        // tiles.
        if (!esri) layer.put("maxzoom", 12)
        return layer.put("layout", JSONObject().put("visibility", if (visible) "visible" else "none"))
            .put("paint", JSONObject().put("raster-brightness-max", 0.95).put("raster-fade-duration", 150))
    }

    private fun naipLayer(visible: Boolean): JSONObject =
        JSONObject().put("id", NAIP_LAYER).put("type", "raster").put("source", NAIP_SOURCE).put("minzoom", 12)
            .put("layout", JSONObject().put("visibility", if (visible) "visible" else "none"))
            .put("paint", JSONObject().put("raster-brightness-max", 0.95).put("raster-fade-duration", 150))

    /**
     * Full MapLibre style JSON. Base map tiers, best-first: the local base
     * packs, the server's "all" base tiles when [baseStates] is non-empty, or
     * OSM raster. The imagery layers go just below the first minor-road
     * casing (or on top of the base when there is none); the optional
     * hillshade goes right above the imagery.
     */
    fun json(
        serverUrl: String,
        filesDir: File,
        version: Long = 0L,
        baseStates: List<String> = emptyList(),
        satellite: Boolean = false,
        esriKey: String = "",
        terrain: Boolean = false,
    ): String {
        val sources = JSONObject()
        val layers = JSONArray()
        if (terrain) {
            sources.put("dem", JSONObject().put("type", "raster-dem").put("tileSize", 256).put("maxzoom", 15)
                .put("encoding", "terrarium")
                .put("attribution", "Terrain: Mapzen, USGS, NASA, NGA (AWS Terrain Tiles)")
                .put("tiles", JSONArray().put("$serverUrl/tiles/dem/{z}/{x}/{y}.png")))
        }
        // A key of only whitespace counts as no key.
        val esri = esriKey.isNotBlank()
        if (esri) {
            // The Esri key travels in the tile URL's query string.
            sources.put(SAT_SOURCE, JSONObject().put("type", "raster").put("tileSize", 256).put("maxzoom", 19)
                .put("attribution", "Imagery © Esri, Maxar, Earthstar Geographics")
                .put("tiles", JSONArray().put(
                    "https://ibasemaps-api.arcgis.com/arcgis/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}?token=$esriKey")))
        } else {
            sources.put(SAT_SOURCE, JSONObject().put("type", "raster").put("tileSize", 256).put("maxzoom", 16)
                .put("attribution", "Imagery © USGS")
                .put("tiles", JSONArray().put(
                    "https://basemap.nationalmap.gov/arcgis/rest/services/USGSImageryOnly/MapServer/tile/{z}/{y}/{x}")))
        }
        if (!esri) {
            sources.put(NAIP_SOURCE, JSONObject().put("type", "raster").put("tileSize", 256).put("minzoom", 12)
                .put("maxzoom", 18).put("attribution", "Imagery USDA NAIP")
                .put("tiles", JSONArray().put("$serverUrl/tiles/naip/{z}/{x}/{y}.jpg")))
        }
        // Keys are the state folder names. Draw order across state packs follows listFiles(),
        // whose order is unspecified.
        val local = baseFiles(filesDir).associateBy { it.parentFile!!.name }
        layers.put(JSONObject().put("id", "bg").put("type", "background")
            .put("paint", JSONObject().put("background-color", BaseStyle.bg(BaseStyle.light))))

        fun sat() {
            // Imagery layers are always present; only their visibility follows `satellite`.
            layers.put(satLayer(satellite, esri))
            // The NAIP source is only added when there is no Esri key. This layer must follow the
            // same condition, or the style would reference a missing source.
            if (!esri) layers.put(naipLayer(satellite))
        }

        if (local.isNotEmpty()) {
            var satIn = false
            for ((st, f) in local) {
                val src = "base-$st"
                sources.put(src, JSONObject().put("type", "vector").put("url", "mbtiles://" + f.absolutePath))
                for (l in BaseStyle.layers(src)) {
                    // Imagery goes in once, before the first minor-road casing of the first pack
                    // that has one. Base layers earlier in the order paint below it and everything
                    // after paints above it.
                    if (!satIn && l.getString("id").endsWith("-road-minor-casing")) {
                        sat()
                        satIn = true
                    }
                    layers.put(l)
                }
            }
            // If no layer ends in "-road-minor-casing", the imagery goes above every base layer.
            if (!satIn) sat()
        } else if (baseStates.isNotEmpty()) {
            // The ?v= query changes with [version], so each version gets a distinct TileJSON URL.
            sources.put("base-all", JSONObject().put("type", "vector")
                .put("url", "$serverUrl/tiles/all/base.json?v=$version"))
            var satIn = false
            for (l in BaseStyle.layers("base-all")) {
                if (!satIn && l.getString("id").endsWith("-road-minor-casing")) {
                    sat()
                    satIn = true
                }
                layers.put(l)
            }
            if (!satIn) sat()
        } else {
            sources.put("osm", JSONObject().put("type", "raster").put("tileSize", 256)
                .put("attribution", "© OpenStreetMap")
                .put("tiles", JSONArray().put("https://tile.openstreetmap.org/{z}/{x}/{y}.png")))
            // The OSM tier is greyscale, dimmed to 0.35 brightness in dark mode and hidden in
            // satellite-only mode.
            layers.put(JSONObject().put("id", "osm").put("type", "raster").put("source", "osm")
                .put("layout", JSONObject().put("visibility", if (BaseStyle.satOnly) "none" else "visible"))
                .put("paint", JSONObject().put("raster-saturation", -1)
                    .put("raster-brightness-max", if (BaseStyle.light) 1.0 else 0.35)))
            // With OSM there is no casing layer, so the imagery goes above the raster base.
            sat()
        }

        val tf = trafficFile(filesDir)
        // A local traffic pack is used when present; otherwise the server's TileJSON is used. The
        // same rule applies to hotspots below.
        sources.put(TRAFFIC_SOURCE, JSONObject().put("type", "vector").put("url",
            if (tf.exists()) "mbtiles://" + tf.absolutePath
            else "$serverUrl/tiles/all/traffic.json?v=$version"))
        val hf = File(packsDir(filesDir), "all/all-hotspots.mbtiles")
        sources.put(HOT_SOURCE, JSONObject().put("type", "vector").put("url",
            if (hf.exists()) "mbtiles://" + hf.absolutePath
            else "$serverUrl/tiles/all/hotspots.json?v=$version"))

        if (terrain) {
            // Hillshade goes right after the last imagery layer, or on top if there is none.
            var at = -1
            for (i in 0 until layers.length()) {
                // This keeps the last imagery index: without Esri, sat-naip comes right after
                // "sat", so the hillshade lands above both.
                if (layers.getJSONObject(i).getString("id") in SAT_LAYERS) at = i
            }
            val hs = JSONObject().put("id", "hillshade").put("type", "hillshade").put("source", "dem")
                .put("paint", JSONObject().put("hillshade-exaggeration", 0.9)
                    .put("hillshade-shadow-color", "#060a14")
                    .put("hillshade-highlight-color", "#ffe9a8")
                    .put("hillshade-accent-color", "#111827")
                    .put("hillshade-illumination-direction", 300))
            val out = JSONArray()
            for (i in 0 until layers.length()) {
                out.put(layers.get(i))
                if (i == at) out.put(hs)
            }
            // If there is no imagery layer, the hillshade goes on top of everything.
            if (at < 0) out.put(hs)
            // JSONArray has no insert-at-index, so the merged list is copied back into the same
            // `layers` object.
            while (layers.length() > 0) layers.remove(0)
            for (i in 0 until out.length()) layers.put(out.get(i))
        }

        // "Noto Sans Regular" in ringLabelLayer must resolve to a folder under this glyph path.
        return JSONObject().put("version", 8).put("glyphs", "asset://fonts/{fontstack}/{range}.pbf")
            .put("sources", sources).put("layers", layers).toString()
    }
}
