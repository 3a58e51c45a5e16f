/*
 * Builds the list of MapLibre style layers for one vector tile source, taking colors from one of
 * two palettes and scaling line widths when it runs. Each call to layers reads the shared flags
 * light, satOnly and roadScale, so a change to them only takes effect on the next call. Every
 * layer is built by a local helper that prefixes its id with the source name, and the list is
 * returned in draw order, from area fills up to labels. In satellite mode the same list is
 * returned, with each non-label layer hidden through its layout.
 */
package us.zalnonix.promoters.ui

import org.json.JSONArray
import org.json.JSONObject

/**
 * The base style layers: an inline MapLibre style (JSON spec) over an OpenMapTiles-schema source.
 * Light and dark share the same structure; only the palette is swapped on [light].
 */
object BaseStyle {
  const val BG = "#0B0F14"
  const val BG_LIGHT = "#F4F1EA"

  /** Satellite mode: hide every base layer except the labels. */
  @Volatile var satOnly: Boolean = false

  /** Map theme: true = light palette, false = dark palette. */
  @Volatile var light: Boolean = false
  /**
   * Also used inside layers as the label halo color, so text is outlined in the map's own
   * background color.
   */
  fun bg(light: Boolean) = if (light) BG_LIGHT else BG

  /** Multiplier applied to the line widths of roads, waterways, aeroways and rail. */
  @Volatile var roadScale: Double = 1.0

  /**
   * Holds one color string per layer role; DARK and LIGHT must both give a value for every field.
   */
  private class Palette(
    val landuse: String, val park: String, val landcover: String, val water: String,
    val aeroway: String, val building: String, val buildingLine: String, val casing: String,
    val minor: String, val motorway: String, val trunk: String, val primary: String, val other: String,
    val rail: String, val boundary: String, val roadText: String, val placeText: String,
  )

  // Dark palette.
  private val DARK = Palette(
    landuse = "#12161C", park = "#111815", landcover = "#10151A",
    water = "#0E1620", aeroway = "#2A323D", building = "#232B36", buildingLine = "#161B22",
    casing = "#05070A", minor = "#3B4452", motorway = "#9CA3AF", trunk = "#8B93A1",
    primary = "#7C8593", other = "#646D7A", rail = "#2E3640", boundary = "#4B5563",
    roadText = "#D1D5DB", placeText = "#F3F4F6",
  )
  // Light palette.
  private val LIGHT = Palette(
    landuse = "#E9E4D8", park = "#D5E6C8", landcover = "#EDE9DF",
    water = "#B7D4EA", aeroway = "#C9C4B8", building = "#DCD6CA", buildingLine = "#C4BDAE",
    casing = "#8A8578", minor = "#FFFFFF", motorway = "#F2A33A", trunk = "#F6C45A",
    primary = "#FBE28C", other = "#FFFFFF", rail = "#9A948A", boundary = "#7C7468",
    roadText = "#2B2A26", placeText = "#1F1E1B",
  )

  /**
   * List order is draw order: later entries paint on top, so each road casing comes before its
   * road. With src "omt", the ids come out as "omt-water", "omt-road-minor" and so on.
   */
  fun layers(src: String): List<JSONObject> {
    val c = if (light) LIGHT else DARK
    val BG = bg(light)
    // Exponential zoom interpolation of line widths, scaled by roadScale.
    fun zoomW(vararg stops: Pair<Int, Double>): JSONArray {
      // Each stop's width is multiplied by roadScale when it is stored. With roadScale 2.0, stops
      // (12, 1.5) and (18, 9.0) become ["interpolate", ["exponential", 1.5], ["zoom"], 12, 3.0,
      // 18, 18.0].
      val a = JSONArray()
      a.put("interpolate"); a.put(JSONArray().apply { put("exponential"); put(1.5) })
      a.put(JSONArray().apply { put("zoom") })
      for ((z, v) in stops) { a.put(z); a.put(v * roadScale) }
      return a
    }
    /**
     * This one layout object is shared by all four road layers. In satellite mode, the visibility
     * value written for one of them applies to all four.
     */
    val caps = JSONObject().apply { put("line-cap", "round"); put("line-join", "round") }

    /**
     * Both sets are spread into "in" filters on the feature's class property, so roads in neither
     * set are not drawn.
     */
    val transp = setOf("minor", "service", "track", "path", "living_street")
    val major = setOf("motorway", "trunk", "primary", "secondary", "tertiary")

    fun layer(id: String, type: String, src: String, sl: String, paint: JSONObject?,
              layout: JSONObject?, filter: JSONArray?, minzoom: Int?): JSONObject =
      JSONObject().apply {
        put("id", "$src-$id"); put("type", type); put("source", src); put("source-layer", sl)
        paint?.let { put("paint", it) }; layout?.let { put("layout", it) }
        filter?.let { put("filter", it) }; minzoom?.let { put("minzoom", it) }
      }

    /**
     * Wraps any values, including nested arrays, into a JSONArray. It is used to build both
     * filters and data expressions.
     */
    fun arr(vararg v: Any?) = JSONArray().apply { v.forEach { put(it) } }

    val all = listOf(
      layer("landuse", "fill", src, "landuse", JSONObject().apply {
        put("fill-color", c.landuse); put("fill-opacity", 0.7)
      }, null, arr("in", "class", "residential", "commercial", "industrial", "retail"), null),
      layer("park", "fill", src, "park", JSONObject().apply { put("fill-color", c.park); put("fill-opacity", 0.8) }, null, null, null),
      layer("landcover", "fill", src, "landcover", JSONObject().apply { put("fill-color", c.landcover); put("fill-opacity", 0.5) }, null, null, null),
      layer("water", "fill", src, "water", JSONObject().apply { put("fill-color", c.water) }, null, null, null),
      layer("waterway", "line", src, "waterway", JSONObject().apply { put("line-color", c.water); put("line-width", 1.2 * roadScale) }, null, null, null),
      layer("aeroway", "line", src, "aeroway", JSONObject().apply { put("line-color", c.aeroway); put("line-width", 2 * roadScale) }, null, null, null),
      layer("building", "fill", src, "building", JSONObject().apply {
        put("fill-color", c.building); put("fill-outline-color", c.buildingLine); put("fill-opacity", 0.9)
      }, null, null, 13),
      layer("road-minor-casing", "line", src, "transportation", JSONObject().apply {
        // The casing is drawn under the road and is wider than it. At zoom 18 with roadScale 1.0
        // it is 9.0 against the road's 6.0, which leaves a 1.5 edge on each side.
        put("line-color", c.casing); put("line-width", zoomW(12 to 1.5, 18 to 9.0))
      }, caps, arr("in", "class", *transp.toTypedArray()), 12),
      layer("road-minor", "line", src, "transportation", JSONObject().apply {
        put("line-color", c.minor); put("line-width", zoomW(12 to 0.8, 18 to 6.0))
      }, caps, arr("in", "class", *transp.toTypedArray()), 12),
      layer("road-major-casing", "line", src, "transportation", JSONObject().apply {
        put("line-color", c.casing); put("line-width", zoomW(6 to 1.0, 18 to 16.0))
      }, caps, arr("in", "class", *major.toTypedArray()), null),
      layer("road-major", "line", src, "transportation", JSONObject().apply {
        // Motorway, trunk and primary get their own colors. Secondary and tertiary fall through to
        // the last argument, c.other.
        put("line-color", arr("match", arr("get", "class"),
          "motorway", c.motorway, "trunk", c.trunk, "primary", c.primary, c.other))
        put("line-width", zoomW(6 to 0.6, 18 to 12.0))
      }, caps, arr("in", "class", *major.toTypedArray()), null),
      layer("rail", "line", src, "transportation", JSONObject().apply {
        put("line-color", c.rail); put("line-width", 1.2 * roadScale); put("line-dasharray", arr(3, 3))
      }, null, arr("==", "class", "rail"), null),
      layer("boundary", "line", src, "boundary", JSONObject().apply {
        // This width is not multiplied by roadScale. The filter keeps only admin levels 4 and
        // below.
        put("line-color", c.boundary); put("line-width", 1); put("line-dasharray", arr(2, 2))
      }, null, arr("<=", "admin_level", 4), null),
      // Labels use the font name "Noto Sans Regular".
      layer("road-label", "symbol", src, "transportation_name", JSONObject().apply {
        put("text-color", c.roadText); put("text-halo-color", BG); put("text-halo-width", 1.3)
      }, JSONObject().apply {
        put("symbol-placement", "line"); put("text-field", arr("get", "name"))
        put("text-font", arr("Noto Sans Regular")); put("text-size", 11)
      }, null, 13),
      layer("place-label", "symbol", src, "place", JSONObject().apply {
        put("text-color", c.placeText); put("text-halo-color", BG); put("text-halo-width", 1.6)
      }, JSONObject().apply {
        put("text-field", arr("get", "name")); put("text-font", arr("Noto Sans Regular"))
        // City text is 15, town text is 13, and any other class that passes the filter (village or
        // hamlet) is 11.
        put("text-size", arr("match", arr("get", "class"), "city", 15, "town", 13, 11))
      }, arr("in", "class", "city", "town", "village", "hamlet"), null),
    )
    // Satellite mode: hide every layer whose id does not end in "-label".
    if (satOnly) {
      for (l in all) {
        // Because ids are built as "$src-$id", only road-label and place-label end this way and
        // stay visible.
        if (!l.getString("id").endsWith("-label")) {
          val lo = l.optJSONObject("layout") ?: JSONObject()
          // Layers built without a layout get a new object here. JSONObject.put returns the same
          // object, so the layout that is stored carries the visibility entry.
          l.put("layout", lo.put("visibility", "none"))
        }
      }
    }
    return all
  }

}
