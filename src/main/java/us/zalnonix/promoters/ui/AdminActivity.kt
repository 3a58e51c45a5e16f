/*
 * Shows the server's office console pages in a WebView. The office token is copied into cookies
 * before the first load, and native tabs, a back button, a More menu and sign-out surround the
 * page. Only same-server /admin and /app/sim pages load in place: a /login URL ends the office
 * session, and other links go to an outside app. A hang watchdog uses two signals, a JS ticker
 * that calls the BKAdmin bridge every second and Android's unresponsive-renderer report; either
 * one can call killRenderer, whose reload is the only place the killing flag is cleared. File
 * inputs share one pending callback, which deliverFile completes at most once from the camera, the
 * gallery or a cancel.
 */
package us.zalnonix.promoters.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewRenderProcess
import android.webkit.WebViewRenderProcessClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import us.zalnonix.promoters.App
import us.zalnonix.promoters.R
import us.zalnonix.promoters.ScreenMirror
import us.zalnonix.promoters.Watchdog
import us.zalnonix.promoters.databinding.ActivityAdminBinding
import us.zalnonix.promoters.net.ApiException

// Installs (once per page) a 1s interval that pings the BKAdmin bridge
// with the page's current move stage.
private const val HEART_JS =
    "(function(){if(window.__bkHeart)return;" +
    "window.__bkHeart=setInterval(function(){try{" +
    "BKAdmin.ping(typeof moveStage!=='undefined'?String(moveStage):'')" +
    "}catch(e){}},1000)})()"

/**
 * The office console: the server's /admin pages in a WebView, with native tabs, a file
 * chooser for picture inputs, and a watchdog that reloads the page when its renderer hangs.
 */
class AdminActivity : AppCompatActivity() {

    /**
     * Stays uninitialised when onCreate finishes early for a non-office user, which is why later
     * code checks isInitialized.
     */
    private lateinit var binding: ActivityAdminBinding
    private val app get() = App.getInstance()
    /**
     * Trailing slashes are trimmed so base + "/admin/..." has a single slash. The same string is
     * the prefix that same-server links must start with.
     */
    private val base: String get() = app.prefs.serverUrl.trimEnd('/')

    /** Pending photo-picker callback from an <input type="file"> in the console. */
    private var fileCb: ValueCallback<Array<Uri>>? = null

    /**
     * The capture target for the current camera request, cleared before delivery so a late result
     * cannot reuse it.
     */
    private var cameraPending: PhotoCapture.Pending? = null

    // Watchdog state: page heartbeats, page load time and Android's unresponsive report.
    private var beats = 0
    /**
     * The stage text from the latest ping, used only in watchdog log messages.
     */
    private var beatStage = ""
    /**
     * Time of the last ping, with 0 meaning none on this page. onResume sets it to now so that
     * time spent paused is not counted as silence.
     */
    private var lastBeat = 0L
    /**
     * Set when the page finishes loading and 0 while it is loading. It delays the watchdog until
     * 10 s after the load.
     */
    private var pageDone = 0L
    /**
     * When Android first reported the renderer unresponsive, or 0 once it is responsive again.
     */
    private var chromeSince = 0L
    /**
     * Set while a kill or reload is in progress, so both watchdog paths ignore the same hang until
     * the reload runs.
     */
    private var killing = false
    /**
     * Heartbeat checks only act while the activity is resumed.
     */
    private var resumed = false

    /** Camera capture for the file chooser; only a photo that was actually written is delivered. */
    private val adminCamera = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val cam = cameraPending; cameraPending = null
        // A cancelled capture, or a missing or empty file, delivers null, so the input gets no
        // file rather than a zero-byte image.
        deliverFile(if (ok && cam != null && cam.file.exists() && cam.file.length() > 0) cam.uri else null)
    }

    /** Gallery picker for the file chooser. */
    private val adminPick = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        deliverFile(uri)
    }

    /** Checks the heartbeat every 2 s while the binding exists. */
    private val beatCheck = object : Runnable {
        override fun run() {
            checkBeat()
            // Reposts itself on the WebView. onPause removes it, and onResume removes then reposts
            // it so that only one chain runs.
            if (::binding.isInitialized) binding.web.postDelayed(this, 2000)
        }
    }

    /** Complete the pending file-chooser callback (single chokepoint — can only fire once). */
    private fun deliverFile(uri: Uri?) {
        // The callback is taken and cleared before it is called, so a second delivery for the same
        // chooser does nothing. A null uri tells the page that no file was chosen.
        val cb = fileCb
        fileCb = null
        // Logging is wrapped so that a logging failure cannot stop the callback.
        runCatching { Watchdog.write(app, "admin-file", if (uri != null) "picked $uri" else "no file") }
        cb?.onReceiveValue(uri?.let { arrayOf(it) })
    }

    /** Seconds since the last page heartbeat, or -1 if there was none. */
    private fun beatAge(): Long = if (lastBeat == 0L) -1L else (System.currentTimeMillis() - lastBeat) / 1000

    /**
     * Kills the renderer when a page that has been beating goes 12 s without a beat,
     * at least 10 s after it finished loading.
     */
    private fun checkBeat() {
        // Nothing is checked until the page has finished loading and pinged at least once. A page
        // whose ticker never starts is therefore never killed.
        if (!resumed || killing || pageDone == 0L || beats == 0) return
        val now = System.currentTimeMillis()
        // Example: the page finishes at t=0 and last pings at t=1 s; at t=13 s the silence is 12 s
        // and the load age is 13 s, so the renderer is killed. Checks run every 2 s, so the kill
        // can come up to 2 s later.
        if (now - lastBeat >= 12000L && now - pageDone >= 10000L) {
            killRenderer("no heartbeat from the page for ${(now - lastBeat) / 1000} s " +
                "(stage '$beatStage'; Android " +
                (if (chromeSince != 0L) "called the renderer unresponsive ${(now - chromeSince) / 1000} s ago"
                else "saw nothing") + ")")
        }
    }

    /**
     * Terminates a hung renderer (onRenderProcessGone then reloads the page); where that
     * isn't possible, reloads the page directly.
     */
    private fun killRenderer(why: String) {
        // Guards against two kills for one hang, since both the heartbeat and Android's report can
        // arrive.
        if (killing) return
        killing = true
        // Read before termination so the reload returns to the same page.
        val url = binding.web.url
        runCatching { Watchdog.write(app, "webview-dead", "$why on $url — killed and reloaded") }
        Toast.makeText(this, "The page stopped responding — reloading it.", Toast.LENGTH_LONG).show()
        // Terminating the renderer needs API 29. An exception, or no renderer, counts as not
        // killed.
        val killed = if (Build.VERSION.SDK_INT >= 29) {
            runCatching { binding.web.webViewRenderProcess?.terminate() == true }.getOrDefault(false)
        } else false
        // Without a kill, no onRenderProcessGone follows, so this path reloads the page and clears
        // killing itself after 500 ms. The board is the fallback when there is no URL.
        if (!killed) {
            binding.web.postDelayed({
                killing = false
                runCatching { binding.web.loadUrl(url ?: "$base/admin/board") }
            }, 500)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Closes before inflating when there is no office session.
        if (!app.prefs.isOffice) { finish(); return }
        binding = ActivityAdminBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must run before the first loadUrl so that the first request carries the session cookie.
        bridgeCookies()
        val web: WebView = binding.web
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.useWideViewPort = true
        web.settings.loadWithOverviewMode = true
        web.settings.builtInZoomControls = true
        web.settings.displayZoomControls = false
        web.settings.mediaPlaybackRequiresUserGesture = false

        // The page's JS ticker calls BKAdmin.ping() every second (started in onPageFinished).
        web.addJavascriptInterface(Heart(), "BKAdmin")

        // Android's own report of an unresponsive renderer: kill it after 10 s of that.
        if (Build.VERSION.SDK_INT >= 29) {
            // since belongs to this client. chromeSince copies it so that heartbeat kill messages
            // can say how long Android has reported the hang.
            web.setWebViewRenderProcessClient(object : WebViewRenderProcessClient() {
                private var since = 0L
                override fun onRenderProcessUnresponsive(view: WebView, renderer: WebViewRenderProcess?) {
                    if (since == 0L) { since = System.currentTimeMillis(); chromeSince = since }
                    // Android calls this repeatedly while the hang lasts. The kill happens only
                    // once 10 s have passed since the first report, and resetting since makes a
                    // hang that continues wait another 10 s.
                    if (System.currentTimeMillis() - since < 10000L) return
                    since = 0L
                    killRenderer("renderer unresponsive 10 s " +
                        "(page heartbeat ${beatAge()} s ago, stage '$beatStage')")
                }
                override fun onRenderProcessResponsive(view: WebView, renderer: WebViewRenderProcess?) { since = 0L; chromeSince = 0L }
            })
        }
        web.setBackgroundColor(0xFF0D0D0F.toInt())

        web.webChromeClient = object : WebChromeClient() {
            // <input type=file> in the console: offer the camera or the gallery.
            override fun onShowFileChooser(view: WebView?, cb: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
                // Any chooser still pending is answered with null before the new callback is
                // stored, so at most one is open.
                fileCb?.onReceiveValue(null); fileCb = cb
                android.app.AlertDialog.Builder(this@AdminActivity)
                    .setTitle("Picture")
                    .setItems(arrayOf("Take a photo", "Choose from photos")) { _, which ->
                        if (which == 0) {
                            val cam = runCatching { PhotoCapture.prepare(this@AdminActivity) }.getOrNull()
                            cameraPending = cam
                            // If preparing the file or opening the camera fails, the input is
                            // answered with null at once instead of being left waiting.
                            if (cam == null || !PhotoCapture.open(adminCamera, cam, this@AdminActivity)) {
                                cameraPending = null
                                deliverFile(null)
                            }
                        } else {
                            val r = runCatching {
                                adminPick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            }
                            // A launch failure answers the input with null in the same way.
                            if (r.isFailure) deliverFile(null)
                        }
                    }
                    .setOnCancelListener { deliverFile(null) }
                    .show()
                // True means this activity has taken cb and will complete it.
                return true
            }
            // The page <title>, up to " · ", becomes the native header.
            override fun onReceivedTitle(view: WebView?, title: String?) {
                // Example: "Jobs · Office" shows "Jobs", and a missing or blank title shows
                // "Office".
                val t = (title ?: "").substringBefore(" · ").ifBlank { "Office" }
                binding.title.text = t
            }
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                binding.progress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
                binding.progress.progress = newProgress
            }
        }

        web.webViewClient = object : WebViewClient() {
            // The renderer died (or was killed): log it and reload the same page.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // The URL is read before the reload. Returning true keeps the app running after
                // the renderer is lost, and the delayed reload is where killing is cleared.
                val url = view.url
                runCatching {
                    Watchdog.write(app, "webview-gone", "renderer gone (crash=${detail.didCrash()}) on $url")
                }
                view.postDelayed({
                    killing = false
                    runCatching { view.loadUrl(url ?: "$base/admin/board") }
                }, 300)
                return true
            }
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val u = request.url; val us = u.toString()
                // A link counts as same-server when its full string starts with base.
                val same = us.startsWith(base)
                // The checks run in order. /login clears the office session through expired(),
                // /admin and /app/sim load in place, and the site root is sent to the board.
                if (same && u.path == "/login") { expired(); return true }
                if (same && u.path?.startsWith("/admin") == true) return false
                if (same && u.path?.startsWith("/app/sim") == true) return false
                if (same && u.path == "/") { load("/admin/board"); return true }
                // Anything else opens in an outside app.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, u)) }
                return true
            }
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Resetting on every navigation stops checkBeat until the new page has finished
                // loading and pinged.
                pageDone = 0L; beats = 0; lastBeat = 0L; chromeSince = 0L
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                pageDone = System.currentTimeMillis()
                // Start the page heartbeat once per page.
                view?.evaluateJavascript(HEART_JS, null)
                syncTabs(url)
            }
        }

        binding.back.setOnClickListener { if (web.canGoBack()) web.goBack() else finish() }
        binding.refresh.setOnClickListener { web.reload() }

        binding.nav.setOnItemSelectedListener {
            when (it.itemId) {
                R.id.nav_board -> load("/admin/board")
                R.id.nav_jobs -> load("/admin/jobs")
                R.id.nav_signups -> load("/admin/signups")
                R.id.nav_chat -> load("/admin/chat")
                // More shows a menu instead of a page. Returning false leaves the highlight on the
                // current tab.
                R.id.nav_more -> { more(); return@setOnItemSelectedListener false }
            }
            true
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // With no history left, this callback is disabled and back is dispatched again, so the
            // default handling finishes the activity.
            override fun handleOnBackPressed() { if (web.canGoBack()) web.goBack() else { isEnabled = false; onBackPressedDispatcher.onBackPressed() } }
        })

        // A fresh start loads the path extra. A recreated activity restores the WebView's saved
        // history instead.
        if (savedInstanceState == null) load(intent.getStringExtra("path") ?: "/admin/board")
        else web.restoreState(savedInstanceState)
    }

    /** Put the office token into the WebView's cookie jar as the web session cookie. */
    private fun bridgeCookies() {
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(binding.web, false)
        // The Secure attribute is added only for https servers, so an http server still receives
        // the cookie.
        val secure = base.let { if (it.startsWith("https://")) "; Secure" else "" }
        // The office token becomes the web session cookie for the whole server path.
        cm.setCookie(base, "pa_session=${app.prefs.officeToken}; Path=/; SameSite=Lax$secure")
        cm.setCookie(base, "pa_app=1; Path=/$secure")
        cm.flush()
    }

    private fun load(path: String) = binding.web.loadUrl(base + path)

    /** Keep the bottom tab highlighted to match the page we're on. */
    private fun syncTabs(url: String?) {
        // URLs from other hosts keep no base prefix after removePrefix, so they map to the More
        // tab.
        val u = url?.removePrefix(base) ?: return
        val id = when {
            u.startsWith("/admin/board") -> R.id.nav_board
            u.startsWith("/admin/jobs") -> R.id.nav_jobs
            u.startsWith("/admin/signups") -> R.id.nav_signups
            u.startsWith("/admin/chat") -> R.id.nav_chat
            else -> R.id.nav_more
        }
        if (binding.nav.selectedItemId != id) {
            // The listener is detached so that setting selectedItemId does not call load() and
            // reload the page. It is then attached again with the same tab mapping.
            binding.nav.setOnItemSelectedListener(null)
            binding.nav.selectedItemId = id
            binding.nav.setOnItemSelectedListener {
                when (it.itemId) {
                    R.id.nav_board -> { load("/admin/board"); true }
                    R.id.nav_jobs -> { load("/admin/jobs"); true }
                    R.id.nav_signups -> { load("/admin/signups"); true }
                    R.id.nav_chat -> { load("/admin/chat"); true }
                    R.id.nav_more -> { more(); false }
                    else -> true
                }
            }
        }
    }

    override fun onResume() {
        super.onResume(); resumed = true
        // Time spent paused does not count as heartbeat silence. beatCheck is removed before it is
        // posted, so resumes never start a second chain.
        lastBeat = System.currentTimeMillis()
        if (::binding.isInitialized) {
            runCatching { binding.web.resumeTimers(); binding.web.onResume()
                binding.web.removeCallbacks(beatCheck); binding.web.postDelayed(beatCheck, 2000) }
        }
        Updater.gate(this)
    }
    override fun onPause() {
        // Cleared first so that a queued check does nothing.
        resumed = false
        if (::binding.isInitialized) {
            runCatching { binding.web.removeCallbacks(beatCheck); binding.web.onPause() }
        }
        super.onPause()
    }
    override fun onStop() {
        super.onStop()
        // Pause the WebView's JS timers shortly after stopping, unless the screen is being mirrored.
        if (::binding.isInitialized) {
            binding.web.postDelayed({
                // pauseTimers pauses JS timers for every WebView in the process, heartbeat
                // included. onResume's resumeTimers undoes this.
                if (!ScreenMirror.inForeground) runCatching { binding.web.pauseTimers() }
            }, 400)
        }
    }

    /** Menu of the console pages that have no tab, the promoter views, and sign-out. */
    private fun more() {
        val pages = listOf(
            "📷 Photo QA — score the photos" to "/admin/qa",
            "Shows & plans" to "/admin/shows",
            "Watch a phone" to "/admin/watch",
            "Inbox (mail)" to "/admin/mail",
            "Payouts" to "/admin/payouts",
            "Inventory" to "/admin/inventory",
            "Cities & counties" to "/admin/cities",
            "Settings" to "/admin/settings",
            "Route simulator" to "/admin/simulate",
            "Imagery compare" to "/admin/imagery",
        )
        val field = listOf(
            "🗺 Field map — work a shift as ${app.prefs.promoterName.ifBlank { "yourself" }}",
            "📋 Jobs home (promoter view)",
            "👁 View the app as a contractor…",
        )
        // The labels are the page names followed by the three field actions. With the 10 pages
        // here, index 10 opens MainActivity, 11 opens JobsActivity and 12 opens ViewAs.
        val labels = (pages.map { it.first } + field).toTypedArray()
        val dlg = AlertDialog.Builder(this)
            .setTitle("Office · ${app.prefs.officeUser.ifBlank { app.prefs.promoterName }}")
            .setItems(labels) { _, i ->
                when {
                    i < pages.size -> load(pages[i].second)
                    i == pages.size -> startActivity(Intent(this, MainActivity::class.java))
                    i == pages.size + 1 -> startActivity(Intent(this, JobsActivity::class.java))
                    else -> ViewAs.pick(this)
                }
            }
            .setNegativeButton("Sign out") { _, _ -> confirmSignOut() }
            .setNeutralButton("Close", null).show()
        ScreenMirror.track(dlg)
    }

    private fun expired() {
        // Clears only the office session, then goes back to MainActivity.
        app.prefs.clearOffice()
        Toast.makeText(this, "Your office sign-in expired. Tap Me → Office admin to sign in again.", Toast.LENGTH_LONG).show()
        startActivity(Intent(this, MainActivity::class.java)); finish()
    }

    private fun confirmSignOut() {
        val who = app.prefs.promoterName.ifBlank { app.prefs.officeUser }
        val dlg = AlertDialog.Builder(this).setTitle(who)
            .setMessage("Sign out of the app on this phone?")
            .setPositiveButton("Sign out") { _, _ ->
                val session = app.prefs.sessionToken; val office = app.prefs.officeToken
                // Each server logout has its own runCatching, so a failed office logout does not
                // skip the session logout. The tokens were read before prefs.logout.
                Thread { runCatching { app.api.officeLogout(office) }; runCatching { app.api.logout(session) } }.start()
                // Expires the session cookie so that a later console load does not send it.
                CookieManager.getInstance().setCookie(base, "pa_session=; Path=/; Max-Age=0")
                app.prefs.logout()
                startActivity(Intent(this, LoginActivity::class.java)); finish()
            }
            .setNegativeButton("Cancel", null).show()
        ScreenMirror.track(dlg)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::binding.isInitialized) binding.web.saveState(outState)
    }

    override fun onDestroy() {
        // Guarded for the early-finish path, where no WebView was inflated.
        if (::binding.isInitialized) binding.web.destroy()
        super.onDestroy()
    }

    /** Heartbeat from the page's JS ticker; [checkBeat] watches it. */
    inner class Heart {
        @JavascriptInterface
        fun ping(stage: String?) {
            // WebView calls this from JS on a background thread. It only updates the fields that
            // checkBeat reads.
            lastBeat = System.currentTimeMillis()
            beats += 1
            beatStage = stage ?: ""
            // Beats 1, 31, 61 and so on are logged, about once every 30 s at the 1 s ticker.
            if (beats % 30 == 1) {
                Log.i("AdminHeart", "beat $beats stage='$beatStage'")
            }
        }
    }

    companion object {
        /**
         * Open the console, first asking for the office password when there is no
         * office session yet.
         */
        fun open(act: Activity, path: String = "/admin/board") {
            val app = App.getInstance()
            // With an office session the console opens directly. Otherwise the password dialog
            // below runs first.
            if (app.prefs.isOffice) { act.startActivity(Intent(act, AdminActivity::class.java).putExtra("path", path)); return }

            // The sign-in user is the stored office user, or the config promoter's username when
            // that is blank.
            val defaultUser = app.prefs.officeUser.ifBlank { app.prefs.config?.promoter?.username ?: "" }
            val row = LinearLayout(act).apply { setPadding(48, 16, 48, 0) }
            val pw = EditText(act).apply {
                hint = "Windows password for $defaultUser"
                inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            row.addView(pw, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            val dlg = AlertDialog.Builder(act)
                .setTitle("Office sign-in")
                .setMessage("Sign in to the office with your work account.")
                .setView(row)
                .setPositiveButton("Sign in") { _, _ ->
                    val user = defaultUser; val password = pw.text.toString()
                    (act as? AppCompatActivity)?.lifecycleScope?.launch {
                        try {
                            // The login runs on IO. The session is stored and the console opened
                            // only after it succeeds.
                            val s = withContext(Dispatchers.IO) { app.api.officeLogin(user, password) }
                            app.prefs.setOffice(s)
                            act.startActivity(Intent(act, AdminActivity::class.java).putExtra("path", path))
                        } catch (e: ApiException) {
                            // A 401 is shown as a wrong password or a non-admin account, and other
                            // API codes are shown by number. Any other exception is reported as
                            // the server being unreachable.
                            Toast.makeText(act, if (e.code == 401) "Wrong password, or this account isn't an office admin." else "Sign-in failed (${e.code}).", Toast.LENGTH_LONG).show()
                        } catch (e: Exception) {
                            Toast.makeText(act, "Can't reach the server: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                .setNegativeButton("Cancel", null).show()
            ScreenMirror.track(dlg)
        }

        /** Open a URL in an outside app. */
        fun openUrl(ctx: Context, url: String) {
            // There is no catch here, so a URL that no app can handle throws to the caller.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}
