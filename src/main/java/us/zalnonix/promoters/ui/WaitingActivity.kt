package us.zalnonix.promoters.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.databinding.ActivityWaitingBinding
import us.zalnonix.promoters.sync.ChatService

/**
 * Sits at the "Waiting for approval" / "Account on hold" screen.
 *
 * It re-checks the config on open, on the "Check again" button and again when the activity
 * returns to the foreground. Once the account status allows it, it starts [ChatService] and
 * goes to the jobs list.
 */
class WaitingActivity : AppCompatActivity() {

    /**
     * Set in onCreate so that onResume can re-run the same fetch-and-render path.
     */
    private var pendingRender: (() -> Unit)? = null
    private var resumed = false

    override fun onResume() {
        super.onResume()
        // The first onResume follows onCreate, which has already rendered and fetched, so it is
        // skipped.
        if (resumed) pendingRender?.invoke()   // back from a license/notification screen → re-check at once
        resumed = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivityWaitingBinding.inflate(layoutInflater)
        setContentView(b.root)
        val app = App.instance

        // Ask for notification permission on Android 13+.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 7103)
        }

        // Lives in onCreate, so it resets only when the activity is recreated.
        var askedLicense = false   // auto-open the license capture exactly once per visit
        // Captured before render() can overwrite the body, so the plain line can be restored once
        // the license is no longer owed.
        val waitingCopy = b.body.text   // the plain "waiting on the office" line

        fun render() {
            // A missing config or promoter counts as not needing the license.
            val needsLicense = app.prefs.config?.promoter?.let { !it.license_ok } == true
            when (app.prefs.accountStatus) {
                "suspended" -> {
                    b.title.text = "Account on hold"
                    b.body.text = "The office has paused your account. Call us if you think that's a mistake."
                    // Returning here skips the license branch below.
                    return
                }
                "applied", "approved" -> {
                    ChatService.start(this)
                    startActivity(Intent(this, JobsActivity::class.java))
                    // Finished so Back from the jobs list does not land on this screen.
                    finish()
                    return
                }
            }
            if (needsLicense) {
                b.body.text = "One more thing before the office can approve you: a photo of the front " +
                    "and the back of your driver's license. Tap below to take them."
                b.refresh.text = "Add my driver's license"
                if (!askedLicense) {                    // first land → jump straight in, no extra tap
                    askedLicense = true
                    startActivity(Intent(this, LicenseActivity::class.java))
                }
            } else {
                b.body.text = waitingCopy
                b.refresh.text = "Check again"
            }
        }
        // Renders at once from the cached config, then again after the fetch.
        pendingRender = {                           // refresh config, then re-render (may advance off this screen)
            render()
            lifecycleScope.launch {
                // A failed fetch is swallowed and leaves the cached config in place, so the second
                // render shows the old state.
                runCatching { withContext(Dispatchers.IO) { app.prefs.config = app.api.config() } }
                render()
            }
        }

        // "Check again" — refresh config first, then re-render (may advance off the screen).
        b.refresh.setOnClickListener {
            val needsLicense = app.prefs.config?.promoter?.let { !it.license_ok } == true
            if (needsLicense && app.prefs.accountStatus == "applied") {   // still owes the license → open it now
                startActivity(Intent(this, LicenseActivity::class.java))
                return@setOnClickListener
            }
            b.status.text = "Checking…"
            lifecycleScope.launch {
                runCatching { withContext(Dispatchers.IO) { app.prefs.config = app.api.config() } }
                // Any other status clears the line before render() decides the screen.
                b.status.text = if (app.prefs.accountStatus == "applied") "Not yet — still waiting on the office." else ""
                render()
            }
        }
        b.signOut.setOnClickListener {
            app.prefs.logout()
            startActivity(Intent(this, LoginActivity::class.java).putExtra("contractor", true))
            finish()
        }

        render()
        // Refresh once on open too (in case they just got approved).
        lifecycleScope.launch {
            runCatching { withContext(Dispatchers.IO) { app.prefs.config = app.api.config() } }
            render()
        }
    }
}
