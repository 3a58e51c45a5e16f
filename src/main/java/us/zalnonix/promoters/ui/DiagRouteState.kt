package us.zalnonix.promoters.ui

import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.GeoJsonSource

import us.zalnonix.promoters.nav.Navigator

// One diag line describing the route line's state: leg and segment, point counts, whether the
// MapLibre source and layers exist, their visibility and order, the zoom, whether this navigator
// is still the current one, whether the style is loaded, and the head of the GeoJSON.
internal fun MainActivity.diagRouteState(
    legIdx: Int, nav: Navigator, seg: Int, pts: Int,
    src: GeoJsonSource?, layer: Layer?, casing: Layer?,
    vis: String, idx: Int?, top: Int?, rendered: Int?, dots: Int?,
    zoom: Double, style: Style?, json: String,
) {
    // legPts is null when legIdx is out of range. current compares by identity, so a replaced
    // navigator shows false. Zoom 14.27 prints as "14.3", and head keeps only the first 90
    // characters.
    app.api.diag(
        "route",
        "leg=$legIdx/${nav.legs.size} seg=$seg legPts=${nav.legs.getOrNull(legIdx)?.points?.size} brackets=$pts " +
            "src=${src != null} layer=${layer != null}/${casing != null} vis=$vis idx=$idx/$top rendered=$rendered " +
            "dots=$dots zoom=${"%.1f".format(zoom)} current=${navigator === nav} " +
            "styleLoaded=${style?.isFullyLoaded()} head=${json.take(90)}",
    )
}
