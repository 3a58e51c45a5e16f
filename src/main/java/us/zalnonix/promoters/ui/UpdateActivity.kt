package us.zalnonix.promoters.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.databinding.ActivityUpdateBinding

/** How long "Later" puts off a required update during a shift. */
private const val SNOOZE_MS = 60 * 60 * 1000L

/**
 * A new version of the app: required (from [Updater.gate], which has finished the caller) or
 * voluntary (extra "voluntary", from the account sheet). Install downloads the APK at extra "url"
 * (absolute, or a path on the server) and hands it to the package installer.
 *
 * A required update blocks the app, except during a shift: there "Later" sets
 * prefs.updateSnoozedUntil, which Updater.gate honours, and starts the app again.
 */
class UpdateActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivityUpdateBinding.inflate(layoutInflater)
        setContentView(b.root)
        val prefs = App.instance.prefs
        val version = intent.getStringExtra("version") ?: ""
        val url = intent.getStringExtra("url") ?: ""
        val voluntary = intent.getBooleanExtra("voluntary", false)

        b.title.text = if (voluntary) "Update available" else "Update required"
        b.body.text = "Version $version of the app is ready (this one is build ${Updater.installedCode(this)})." +
            if (voluntary) "" else " Install it to keep working."
        if (voluntary || prefs.currentShiftId != null) {
            b.later.visibility = View.VISIBLE
            b.later.text = if (voluntary) "Not now" else "Later (1 hour)"
        }
        b.later.setOnClickListener {
            if (!voluntary) {
                prefs.updateSnoozedUntil = System.currentTimeMillis() + SNOOZE_MS
                startActivity(Intent(this, LaunchActivity::class.java))
            }
            finish()
        }

        b.install.setOnClickListener {
            // Installing needs the user's leave to install from this app, given once in Settings.
            if (!packageManager.canRequestPackageInstalls()) {
                b.status.text = "Allow installs from this app, then tap Install again."
                startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
                return@setOnClickListener
            }
            b.install.isEnabled = false; b.status.text = "Downloading version $version…"
            lifecycleScope.launch {
                try {
                    val apk = File(File(cacheDir, "updates").apply { mkdirs() }, "update.apk")
                    withContext(Dispatchers.IO) { download(URL(URL(prefs.serverUrl), url), apk) }
                    b.status.text = ""
                    startActivity(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(FileProvider.getUriForFile(this@UpdateActivity, "$packageName.files", apk),
                            "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                } catch (e: Exception) {
                    b.status.text = "Couldn't download the update: ${e.message ?: e.javaClass.simpleName}"
                } finally { b.install.isEnabled = true }
            }
        }
    }

    private fun download(from: URL, to: File) {
        val c = from.openConnection() as HttpURLConnection
        try {
            if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode}")
            c.inputStream.use { inp -> to.outputStream().use { inp.copyTo(it) } }
        } finally { c.disconnect() }
    }
}
