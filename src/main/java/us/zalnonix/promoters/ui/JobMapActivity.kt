/*
 * Shows one job's planned route on a map, with the stops in drive order, the line joining them and
 * a single show/signs mark. The map is created in onCreate; when its style has loaded, three empty
 * GeoJSON sources and their layers are added, and only then does load fetch the job's spots. load
 * fills those sources by ID, moves the camera to fit the points and writes a summary into the
 * header. The map view's lifecycle follows the activity through the overrides at the end.
 */
package us.zalnonix.promoters.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import us.zalnonix.promoters.App
import us.zalnonix.promoters.databinding.ActivityJobMapBinding

/**
 * Shows a job's planned zone route: the primary stops in drive order, the route line between them
 * and the show/signs mark at the pickup point (or the venue).
 */
class JobMapActivity : AppCompatActivity() {

    /**
     * Bound in onCreate before anything else touches the views; load and every lifecycle override
     * use it.
     */
    private lateinit var layoutBinding: ActivityJobMapBinding
    private val app get() = App.instance
    /**
     * Stays null until getMapAsync calls back, so load reads it with a safe call.
     */
    private var map: MapLibreMap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutBinding = ActivityJobMapBinding.inflate(layoutInflater)
        setContentView(layoutBinding.root)
        // The map view must receive onCreate, with any saved state, before it is used; the other
        // lifecycle calls are forwarded below.
        layoutBinding.map.onCreate(savedInstanceState)

        // A missing extra gives job ID 0, which is still sent to the server as is.
        val jobId = intent.getIntExtra("job_id", 0)
        layoutBinding.title.text = intent.getStringExtra("title") ?: "Job route"
        layoutBinding.sub.text = intent.getStringExtra("sub") ?: ""
        layoutBinding.close.setOnClickListener { finish() }

        // The callback runs later, once the map is ready; the sources, the layers and the data
        // load all happen inside it.
        layoutBinding.map.getMapAsync { m ->
            m.uiSettings.isRotateGesturesEnabled = false
            map = m
            m.setStyle(
                Style.Builder().fromJson(
                    MapStyle.json(
                        app.prefs.serverUrl,
                        filesDir,
                        app.prefs.config?.traffic_version ?: 0L,
                        app.prefs.config?.base_states ?: emptyList(),
                    ),
                ),
            ) { s ->
                s.addSource(GeoJsonSource("route", FeatureCollection.fromFeatures(emptyList())))
                // The sources start empty so the layers can be bound to them now; load later
                // replaces their data by these IDs.
                s.addSource(GeoJsonSource("dots", FeatureCollection.fromFeatures(emptyList())))
                s.addSource(GeoJsonSource("marks", FeatureCollection.fromFeatures(emptyList())))
                // Line widths follow the shared road scale.
                val rs = BaseStyle.roadScale.toFloat()
                // Layers draw in the order they are added, so this wider black casing sits under
                // route-line. With a scale of 1 it is 7 px against 3.5 px, leaving a 1.75 px
                // outline on each side.
                s.addLayer(
                    LineLayer("route-casing", "route").withProperties(
                        PropertyFactory.lineColor("#000000"),
                        PropertyFactory.lineWidth(7f * rs),
                        PropertyFactory.lineOpacity(0.7f),
                        PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round"),
                    ),
                )
                s.addLayer(
                    LineLayer("route-line", "route").withProperties(
                        PropertyFactory.lineColor(Expression.get("color")),
                        PropertyFactory.lineWidth(3.5f * rs),
                        PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round"),
                    ),
                )
                // The radius grows exponentially with base 1.4 through 3 px at zoom 8, 6 px at
                // zoom 12 and 11 px at zoom 16, and holds at the end values outside that range.
                s.addLayer(
                    CircleLayer("dots-layer", "dots").withProperties(
                        PropertyFactory.circleRadius(
                            Expression.interpolate(
                                Expression.exponential(1.4f), Expression.zoom(),
                                Expression.stop(8, 3f), Expression.stop(12, 6f), Expression.stop(16, 11f),
                            ),
                        ),
                        // Done stops get a dark fill ringed in the zone color; open ones are filled with it.
                        PropertyFactory.circleColor(
                            Expression.switchCase(Expression.get("done"), Expression.literal("#0D0D0F"), Expression.get("color")),
                        ),
                        PropertyFactory.circleStrokeColor(
                            Expression.switchCase(Expression.get("done"), Expression.get("color"), Expression.literal("#000000")),
                        ),
                        PropertyFactory.circleStrokeWidth(2f),
                    ),
                )
                // Stop labels only show from zoom 11 on.
                s.addLayer(
                    SymbolLayer("dots-label", "dots").withProperties(
                        PropertyFactory.textField(Expression.get("label")),
                        PropertyFactory.textFont(arrayOf("Noto Sans Regular")), PropertyFactory.textSize(11f),
                        PropertyFactory.textColor("#FFFBEB"), PropertyFactory.textHaloColor("#000000"),
                        PropertyFactory.textHaloWidth(1.4f), PropertyFactory.textOffset(arrayOf(0f, 1.3f)),
                        PropertyFactory.textAllowOverlap(false), PropertyFactory.textIgnorePlacement(false),
                    ).withFilter(Expression.gte(Expression.zoom(), Expression.literal(11))),
                )
                // The mark layers are added last, so the show/signs mark draws above the stops and
                // the route. Its label is allowed to overlap, so it is never hidden.
                s.addLayer(
                    CircleLayer("marks-layer", "marks").withProperties(
                        PropertyFactory.circleRadius(11f), PropertyFactory.circleColor("#000000"),
                        PropertyFactory.circleStrokeColor("#F5C518"), PropertyFactory.circleStrokeWidth(3f),
                    ),
                )
                s.addLayer(
                    SymbolLayer("marks-label", "marks").withProperties(
                        PropertyFactory.textField(Expression.get("label")),
                        PropertyFactory.textFont(arrayOf("Noto Sans Regular")), PropertyFactory.textSize(12f),
                        PropertyFactory.textColor("#F5C518"), PropertyFactory.textHaloColor("#000000"),
                        PropertyFactory.textHaloWidth(1.5f), PropertyFactory.textOffset(arrayOf(0f, 1.6f)),
                        PropertyFactory.textAllowOverlap(true),
                    ),
                )
                // Called only after the style has loaded and every source and layer exists, so
                // that getSourceAs in load can find them.
                load(jobId)
            }
        }
    }

    /**
     * Fetches the job's spots off the main thread, then fills the three sources, fits the camera
     * and rewrites the header. Each outcome, including failure, ends in a header message.
     */
    private fun load(jobId: Int) {
        lifecycleScope.launch {
            // runCatching turns any exception from the fetch into the failure branch, which shows
            // its message; the result comes back on the main thread through lifecycleScope.
            val out = runCatching { withContext(Dispatchers.IO) { app.api.jobSpots(jobId) } }
            // Read after the fetch returns. If the map has no style at that point, nothing can be
            // drawn and the success branch shows the no-signal text.
            val s = map?.style
            out.onSuccess { res ->
                if (s == null) {
                    layoutBinding.sub.text = "Couldn't load the route (no signal)."
                    return@onSuccess
                }
                // A job without a zone has no route to draw; say so instead of leaving a blank map.
                val zone = res.zone
                if (zone == null) {
                    layoutBinding.sub.text = "This job has no planned zone yet."
                    return@onSuccess
                }
                val color = zone.color
                // The bounds and pts collect both the stops and the show/signs mark; pts decides
                // whether the camera moves.
                val bounds = LatLngBounds.Builder(); var pts = 0
                // Only spots of kind "primary" are drawn, sorted by rank. That order is the drive
                // order, used both for the labels and for the fallback line.
                val dotFeatures = res.spots.filter { it.kind == "primary" }.sortedBy { it.rank }.map { sp ->
                    val ll = LatLng(sp.lat, sp.lon); bounds.include(ll); pts++
                    Feature.fromGeometry(Point.fromLngLat(sp.lon, sp.lat)).apply {
                        // Approved stops show their order number and amount, the others a check mark.
                        addStringProperty("label", if (sp.status == "approved") "${sp.rank} · \$${"%.2f".format(sp.pts / 100.0)}" else "✓ ${sp.rank}")
                        // Every stop carries the zone color, which the dot and label layers read
                        // with Expression.get("color").
                        addStringProperty("color", color)
                        // For example, an approved stop with rank 3 and pts 1250 is labelled "3 ·
                        // $12.50", is not done and is filled with the zone color.
                        addBooleanProperty("done", sp.status != "approved")
                    }
                }
                s.getSourceAs<GeoJsonSource>("dots")?.setGeoJson(FeatureCollection.fromFeatures(dotFeatures))
                // Shape entries are [lat, lon] pairs, so the index order is swapped for GeoJSON.
                // With one point or none, the line instead runs from the pickup point, if any,
                // through the ranked stops: an empty shape, a pickup and two stops give a
                // three-point line.
                val line = if (res.shape.size > 1) res.shape.map { Point.fromLngLat(it[1], it[0]) }
                else (listOfNotNull(res.pickup?.let { Point.fromLngLat(it.lon, it.lat) }) +
                    dotFeatures.map { it.geometry() as Point })
                // A LineString needs at least two points; with fewer, the route source stays
                // empty.
                if (line.size > 1) s.getSourceAs<GeoJsonSource>("route")?.setGeoJson(
                    Feature.fromGeometry(LineString.fromLngLats(line)).apply { addStringProperty("color", color) },
                )
                val marks = mutableListOf<Feature>()
                // The pickup point, or the venue when there is none.
                (res.pickup ?: res.venue)?.let { p ->
                    marks.add(Feature.fromGeometry(Point.fromLngLat(p.lon, p.lat)).apply { addStringProperty("label", "SHOW · SIGNS") })
                    // The mark counts toward the fitted area just as a stop does.
                    bounds.include(LatLng(p.lat, p.lon)); pts++
                }
                s.getSourceAs<GeoJsonSource>("marks")?.setGeoJson(FeatureCollection.fromFeatures(marks))
                // The camera eases over 600 ms to fit every point with 80 px of padding. A single
                // point, such as one stop with no pickup or venue, leaves the camera where it is.
                if (pts >= 2) map?.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 80), 600)
                // Miles are truncated, not rounded, so 42.7 shows as "42 mi".
                val mi = zone.loop_miles?.let { " · ${it.toInt()} mi" } ?: ""
                // The estimate is used when present, otherwise the loop time. For example, 150
                // minutes out and 90 pickup minutes give " · 2.5 h out / 1.5 h back"; with no
                // pickup minutes only the outbound part shows.
                val hrs = (zone.est_minutes ?: zone.loop_minutes)?.let { m ->
                    val h = "%.1f".format(m / 60.0)
                    zone.pickup_minutes?.let { " · $h h out / ${"%.1f".format(it / 60.0)} h back" } ?: " · $h h out"
                } ?: ""
                // The count is of the primary stops drawn, not of every spot in the response.
                layoutBinding.sub.text = "Zone ${zone.name} · ${dotFeatures.size} spots$mi$hrs · pinch to zoom, numbers are the drive order"
            }.onFailure { layoutBinding.sub.text = "Couldn't load the route (${it.message ?: "no signal"})." }
        }
    }

    override fun onStart() { super.onStart(); layoutBinding.map.onStart() }
    override fun onResume() { super.onResume(); layoutBinding.map.onResume() }
    /**
     * Pause, stop and destroy reach the map before super, while start and resume follow super, so
     * the map view is always inside the activity's own lifecycle.
     */
    override fun onPause() { layoutBinding.map.onPause(); super.onPause() }
    override fun onStop() { layoutBinding.map.onStop(); super.onStop() }
    override fun onLowMemory() { super.onLowMemory(); layoutBinding.map.onLowMemory() }
    override fun onDestroy() { layoutBinding.map.onDestroy(); super.onDestroy() }
    /**
     * The map view writes its own state into the same bundle it later receives in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); layoutBinding.map.onSaveInstanceState(outState) }
}
