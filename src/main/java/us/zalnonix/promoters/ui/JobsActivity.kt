package us.zalnonix.promoters.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.R
import us.zalnonix.promoters.ScreenMirror
import us.zalnonix.promoters.databinding.ActivityJobsBinding
import us.zalnonix.promoters.net.ApiException
import us.zalnonix.promoters.net.ConfigOut
import us.zalnonix.promoters.sync.ChatService

class JobsActivity : AppCompatActivity() {
    companion object {
        /**
         * These companion flags outlive a single activity instance, so a closed welcome card stays
         * closed when the screen is recreated.
         */
        @Volatile var jumpToMine = false
        @Volatile var welcomeClosed = false
    }

    lateinit var b: ActivityJobsBinding

    val app: App get() = App.instance
    var mineTab = false
    private var payoutReady = false
    /**
     * Amounts are in cents, so 123456 formats as "$1,234.56".
     */
    private val usd: (Int) -> String = { "\$%,.2f".format(it / 100.0) }

    val showId by lazy { intent.getIntExtra("show_id", 0) }
    val jobId by lazy { intent.getIntExtra("job_id", 0) }
    private val gold by lazy { getColor(R.color.bk_gold) }
    private val onGold by lazy { getColor(R.color.bk_on_gold) }
    private val muted by lazy { getColor(R.color.bk_muted) }
    private var payoutMethod = ""
    /**
     * The home screen is the contractor's board opened without a show or job extra.
     */
    private val isHome get() = showId == 0 && jobId == 0 && app.prefs.isContractor
    // "Start job" needs GPS (guided walk + logged stops), the camera (circle photo) and
    // notifications (office messages), asked for together.
    private var afterPerms: (() -> Unit)? = null
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private val permLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { got ->
        val missing = got.filterValues { !it }.keys
        // The pending action runs only when every requested permission was granted. It is then
        // cleared so it cannot run twice.
        if (missing.isEmpty()) { afterPerms?.invoke(); afterPerms = null; return@registerForActivityResult }
        // Permission names are matched by substring. Any name that matches none of these becomes
        // "its permission".
        val want = missing.joinToString(", ") { p -> when {
            p.contains("LOCATION") -> "location"; p.contains("CAMERA") -> "the camera"
            p.contains("NOTIFICATION") -> "notifications"; else -> "its permission"
        } }
        val dlg = MaterialAlertDialogBuilder(this)
            .setTitle("Before you start")
            .setMessage("A job needs $want turned on: location to guide you dot to dot and prove each sign, the camera for the circle photo, and notifications so the office can reach you on the road.\n\nTurn them on in Settings → Apps → Acme Crew → Permissions, then tap Start job again.")
            .setPositiveButton("Open settings") { _, _ ->
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")
                    )
                )
            }
            .setNegativeButton("Not now", null)
            .show()
        ScreenMirror.track(dlg)
        // Cleared on any denial too, so a later grant never runs an action that is no longer
        // wanted.
        afterPerms = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityJobsBinding.inflate(layoutInflater); setContentView(b.root)
        ViewAs.banner(this)

        mineTab = intent.getStringExtra("tab") == "mine"
        // When the screen is opened for one show or job, the tabs are hidden and a back button
        // replaces them.
        if (showId != 0 || jobId != 0) {
            b.back.visibility = View.VISIBLE
            b.back.setOnClickListener { finish() }
            b.tabs.visibility = View.GONE
        }
        if (jobId != 0) b.back.text = "‹ Jobs"
        b.tabBoard.setOnClickListener { mineTab = false; load() }
        b.tabMine.setOnClickListener { mineTab = true; load() }

        if (isHome) {
            b.me.visibility = View.VISIBLE; b.chat.visibility = View.VISIBLE
            b.me.setOnClickListener { AccountSheet().show(supportFragmentManager, "account") }
            b.chat.setOnClickListener {
                startActivity(Intent(this, ChatActivity::class.java))
            }
            b.welcomeClose.setOnClickListener { welcomeClosed = true; b.welcomeCard.visibility = View.GONE }
            // Notifications need a runtime permission on Android 13+.
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7103)
            }
            ChatService.start(this)
        }
        load()
    }

    // Refreshes the account config and reacts to sign-out, suspension or a status change.
    private fun checkAccount() {
        // Account checks only apply to the home screen.
        if (!isHome) return
        lifecycleScope.launch {
            val cfg: ConfigOut = runCatching { withContext(Dispatchers.IO) { refreshConfig(this@JobsActivity) } }
                .getOrElse {
                    // Session no longer valid or account paused: sign out, say why and go to sign-in.
                    if (it is ApiException &&
                        (it.code == 401 || (it.code == 403 && it.message?.contains("suspended") == true))) {
                        app.prefs.logout()
                        Toast.makeText(
                            this@JobsActivity,
                            if (it.code == 401) "Your account is no longer active. Sign in or sign up again."
                            else "The office has paused your account.",
                            Toast.LENGTH_LONG,
                        ).show()
                        startActivity(
                            Intent(this@JobsActivity, LoginActivity::class.java)
                                .putExtra("contractor", true)
                        )
                        finish()
                    }
                    // Any other failure, including network errors, keeps the current config and
                    // screen unchanged.
                    return@launch
                }
            // This is read before the config is replaced, so a status change can be detected
            // below.
            val wasStatus = app.prefs.accountStatus
            app.prefs.config = cfg
            if (Updater.gate(this@JobsActivity)) return@launch
            // A suspended account goes straight to the Waiting screen.
            if (app.prefs.accountStatus == "suspended") {
                startActivity(Intent(this@JobsActivity, WaitingActivity::class.java))
                finish(); return@launch
            }
            // Status changed: reload the board; otherwise just rebuild the welcome card.
            if (wasStatus != app.prefs.accountStatus) { welcomeClosed = false; load() } else welcomeCard(null)
        }
    }

}
