// Stand-in for MapLibre's native renderer (libmaplibre.so), which can't load on the JVM: Robolectric shadows
// that answer what the renderer would, so the app's map code runs under Robolectric. Test class path only.
package us.zalnonix.promoters.stubs.maplibre

import android.os.Handler
import android.os.Looper
import org.maplibre.android.maps.renderer.glsurfaceview.GLSurfaceViewMapRenderer
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.Source
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/*
 * Test-only stand-ins for what MapLibre's native side (libmaplibre.so) and its GL thread would do.
 * They need MapLibre's classes instrumented: instrumentedPackages=org.maplibre.android. With that alone every
 * native method is a no-op returning 0/false/null and nothing crashes; these shadows add the callbacks and ids.
 */

/** The GL surface never comes up under Robolectric: report it created when the MapView starts, so MapView
 *  builds its MapLibreMap (posted to the main looper) and runs the getMapAsync callbacks. */
@Implements(GLSurfaceViewMapRenderer::class)
class ShadowGLSurfaceViewMapRenderer {
    @RealObject private lateinit var real: GLSurfaceViewMapRenderer
    private var surfaceCreated = false

    @Implementation
    protected fun onStart() {
        reflector(RendererReflector::class.java, real).onStart()
        if (!surfaceCreated) { surfaceCreated = true; real.onSurfaceCreated(null, null) }
    }

    @ForType(GLSurfaceViewMapRenderer::class)
    interface RendererReflector { @Direct fun onStart() }
}

/** setStyle: the native map would parse the style and call back onDidFinishLoadingStyle on the main thread. */
@Implements(className = "org.maplibre.android.maps.NativeMapView")
class ShadowNativeMapView {
    @RealObject private lateinit var real: Any
    // @JvmField: a Kotlin property would compile to getStyleJson()/setStyleJson(), and Robolectric would take
    // those accessors as shadows of NativeMapView's own public getStyleJson()/setStyleJson().
    @JvmField var styleJson: String? = null
    @JvmField var styleUrl: String? = null

    @Implementation protected fun nativeSetStyleJson(json: String) { styleJson = json; styleLoadedLater() }
    @Implementation protected fun nativeGetStyleJson(): String? = styleJson
    @Implementation protected fun nativeSetStyleUrl(url: String) { styleUrl = url; styleLoadedLater() }
    @Implementation protected fun nativeGetStyleUrl(): String? = styleUrl

    private fun styleLoadedLater() {
        Handler(Looper.getMainLooper()).post { ReflectionHelpers.callInstanceMethod<Unit>(real, "onDidFinishLoadingStyle") }
    }
}

/** OfflineManager's native calls answer through a wrapper callback that posts to the main looper. */
@Implements(OfflineManager::class)
class ShadowOfflineManager {
    @Implementation
    protected fun nativeSetMaximumAmbientCacheSize(size: Long, callback: OfflineManager.FileSourceCallback) {
        lastMaximumAmbientCacheSize = size
        callback.onSuccess()
    }
    companion object {
        @JvmField var lastMaximumAmbientCacheSize: Long? = null
        @Resetter @JvmStatic fun reset() { lastMaximumAmbientCacheSize = null }
    }
}

/** Ids live in the native peer; keep them here so Layer.getId / Source.getId (and Style.getSourceAs) work. */
@Implements(Layer::class)
open class ShadowLayer {
    @JvmField var id: String? = null
    @JvmField var sourceId: String? = null
    @Implementation protected fun nativeGetId(): String? = id
    @Implementation protected fun nativeGetSourceId(): String? = sourceId
}
@Implements(LineLayer::class) class ShadowLineLayer : ShadowLayer() {
    @Implementation protected fun initialize(layerId: String, sourceId: String) { id = layerId; this.sourceId = sourceId }
}
@Implements(CircleLayer::class) class ShadowCircleLayer : ShadowLayer() {
    @Implementation protected fun initialize(layerId: String, sourceId: String) { id = layerId; this.sourceId = sourceId }
}
@Implements(SymbolLayer::class) class ShadowSymbolLayer : ShadowLayer() {
    @Implementation protected fun initialize(layerId: String, sourceId: String) { id = layerId; this.sourceId = sourceId }
}
@Implements(FillLayer::class) class ShadowFillLayer : ShadowLayer() {
    @Implementation protected fun initialize(layerId: String, sourceId: String) { id = layerId; this.sourceId = sourceId }
}

@Implements(Source::class)
open class ShadowSource {
    @JvmField var id: String? = null
    @Implementation protected fun nativeGetId(): String? = id
}
/** Also keeps the last data the app set, for assertions. */
@Implements(GeoJsonSource::class)
class ShadowGeoJsonSource : ShadowSource() {
    @JvmField var data: Any? = null
    @Implementation protected fun initialize(sourceId: String, options: Any?) { id = sourceId }
    @Implementation protected fun nativeSetFeatureCollection(fc: FeatureCollection) { data = fc }
    @Implementation protected fun nativeSetFeature(f: Feature) { data = f }
    @Implementation protected fun nativeSetGeoJsonString(json: String) { data = json }
}
