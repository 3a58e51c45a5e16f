/*
 * Shows a server-rendered route simulator for one job in a full-screen WebView loaded from the
 * configured server URL plus /app/sim/ and the job id. Main-frame links that leave the server's
 * scheme, host and port are handed to other apps, while server pages load in place. The BKApp
 * bridge gives the page stored tokens and the promoter name only while pageUrl, set in
 * onPageStarted, matches the server origin. canSimulate decides whether a job qualifies, and open
 * starts the screen with the job_id and title extras that onCreate reads.
 */
package us.zalnonix.promoters.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import us.zalnonix.promoters.App
import us.zalnonix.promoters.net.JobOut

/** Route simulator for a job, shown as a server page in a WebView. */
class SimulatorActivity : AppCompatActivity() {
    private lateinit var web: WebView
    @Volatile private var pageUrl: String? = null

    /**
     * Matches scheme, host and port against the configured server URL. If the server URL has no
     * host, every URL is rejected. A base without an explicit port has port -1, so the same host
     * with an explicit port does not match.
     */
    private fun isServerUrl(url: String?): Boolean {
        val u = url?.let { Uri.parse(it) } ?: return false
        val b = Uri.parse(App.instance.prefs.serverUrl)
        return b.host != null &&
            u.scheme.equals(b.scheme, ignoreCase = true) &&
            u.host.equals(b.host, ignoreCase = true) &&
            u.port == b.port
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title") ?: "Route simulator"

        // Keep the screen on while the simulator runs.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.useWideViewPort = true
        web.settings.loadWithOverviewMode = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning false lets the WebView load server pages and subframe requests itself.
                // Any other main-frame link is offered to ACTION_VIEW, and a failure such as
                // having no handler is swallowed; returning true cancels the load here.
                if (!request.isForMainFrame || isServerUrl(request.url.toString())) return false
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Recorded as the load starts, so the Bridge checks the page being loaded rather
                // than the previous one.
                pageUrl = url
                super.onPageStarted(view, url, favicon)
            }
        }
        web.webChromeClient = WebChromeClient()
        // Every page in this WebView can call BKApp, so each getter below checks pageUrl itself.
        web.addJavascriptInterface(Bridge(), "BKApp")
        setContentView(web)

        // If the extra is missing, job id 0 is requested.
        val jobId = intent.getIntExtra("job_id", 0)
        val base = App.instance.prefs.serverUrl
        web.loadUrl("$base/app/sim/$jobId")
    }

    // Resume the WebView's JS timers in case they were paused; failures are ignored.
    override fun onResume() {
        super.onResume()
        runCatching { web.resumeTimers() }
    }

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }

    /** Native ↔ JS bridge: the sim page pulls the device + session tokens and the promoter
     *  name from the host, and can close the screen. */
    inner class Bridge {
        @JavascriptInterface fun deviceToken(): String =
            if (isServerUrl(pageUrl)) App.instance.prefs.deviceToken else ""
        @JavascriptInterface fun sessionToken(): String =
            if (isServerUrl(pageUrl)) App.instance.prefs.sessionToken else ""
        @JavascriptInterface fun promoterName(): String =
            if (isServerUrl(pageUrl)) App.instance.prefs.promoterName else ""
        /**
         * Bridge methods are not called on the main thread, so finish is posted to it.
         */
        @JavascriptInterface fun close() { runOnUiThread { finish() } }
    }

    companion object {
        /**
         * Qualifies only for status assigned, active or open. A placement job also needs a zone
         * and a pickup job needs a parent job; for example, an open pickup with a null
         * parent_job_id returns false.
         */
        fun canSimulate(j: JobOut): Boolean =
            j.status in listOf("assigned", "active", "open") && when (j.kind) {
                "placement" -> j.zone != null
                "pickup"    -> j.parent_job_id != null
                else        -> false
            }
        fun open(ctx: Context, jobId: Int, title: String) =
            ctx.startActivity(
                Intent(ctx, SimulatorActivity::class.java)
                    .putExtra("job_id", jobId).putExtra("title", title)
            )
    }
}
