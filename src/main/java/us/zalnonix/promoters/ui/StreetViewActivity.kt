/*
 * Shows a server-rendered Street View page for a sign position in a WebView. open packs road and
 * dot coordinates, label, panorama and a no-sign flag into intent extras, and onCreate rebuilds
 * them into the query string of the server's /app/streetview page. available gates the feature on
 * a non-blank gmaps_key in the stored config.
 */
package us.zalnonix.promoters.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import java.net.URLEncoder
import us.zalnonix.promoters.App

/** Street View of a sign position, shown as a server page in a WebView. */
class StreetViewActivity : AppCompatActivity() {
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("label") ?: "Street View"

        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.useWideViewPort = true
        web.settings.loadWithOverviewMode = true
        web.webViewClient = WebViewClient()
        setContentView(web)

        // Missing coordinates become 0.0, and the doubles are written with Kotlin's toString, so
        // roadLat 1.5 and roadLon 2.0 give lat=1.5&lon=2.0. label and pano are UTF-8 URL-encoded,
        // so a space becomes "+". pano is omitted when blank, and open stores a null pano as "",
        // which drops it. nosign=1 is added only when the flag is true.
        val q = listOf(
            "lat" to intent.getDoubleExtra("lat", 0.0),
            "lon" to intent.getDoubleExtra("lon", 0.0),
            "dlat" to intent.getDoubleExtra("dlat", 0.0),
            "dlon" to intent.getDoubleExtra("dlon", 0.0),
        ).joinToString("&") { (k, v) -> "$k=$v" } +
            "&label=" + URLEncoder.encode(
                intent.getStringExtra("label") ?: "Sign goes here", "UTF-8") +
            (intent.getStringExtra("pano")?.takeIf { it.isNotBlank() }?.let { pt ->
                "&pano=" + URLEncoder.encode(pt, "UTF-8")
            } ?: "") +
            (if (intent.getBooleanExtra("nosign", false)) "&nosign=1" else "")

        val base = App.instance.prefs.serverUrl
        web.loadUrl("$base/app/streetview?$q")
    }

    /**
     * Releases the WebView before the activity goes away.
     */
    override fun onDestroy() { web.destroy(); super.onDestroy() }

    // Resume the WebView's JS timers in case they were paused; failures are ignored.
    override fun onResume() {
        super.onResume()
        runCatching { web.resumeTimers() }
    }

    companion object {
        fun available(): Boolean = !App.instance.prefs.config?.gmaps_key.isNullOrBlank()

        /**
         * Road coordinates become lat/lon and dot coordinates become dlat/dlon, matching the keys
         * onCreate reads.
         */
        fun open(
            ctx: Context,
            roadLat: Double, roadLon: Double,
            dotLat: Double, dotLon: Double,
            label: String,
            pano: String? = null,
            noSign: Boolean = false,
        ) = ctx.startActivity(
            Intent(ctx, StreetViewActivity::class.java)
                .putExtra("lat", roadLat).putExtra("lon", roadLon)
                .putExtra("dlat", dotLat).putExtra("dlon", dotLon)
                .putExtra("label", label)
                .putExtra("pano", pano.orEmpty())
                .putExtra("nosign", noSign),
        )
    }
}
