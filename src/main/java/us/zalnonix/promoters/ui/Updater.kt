package us.zalnonix.promoters.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import us.zalnonix.promoters.App
import us.zalnonix.promoters.net.AppInfo

/** App-update helpers: version checks and the hard install gate. */
object Updater {
    fun installedCode(ctx: Context): Int {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt()
        else @Suppress("DEPRECATION") pi.versionCode
    }

    /** The update the server demands, or null. */
    fun required(ctx: Context): AppInfo? {
        val app = App.instance.prefs.config?.app ?: return null
        return if (app.version_code > installedCode(ctx) && app.apk_url.isNotBlank()) app else null
    }

    /** Hard gate: if an update is required, show the blocking update screen and finish the
     *  caller. Returns true when blocked. */
    fun gate(a: AppCompatActivity): Boolean {
        val req = required(a) ?: return false
        val p = App.instance.prefs
        // During a shift, a snoozed update does not block until the snooze has elapsed.
        if (p.currentShiftId != null && System.currentTimeMillis() < p.updateSnoozedUntil) return false

        a.startActivity(
            Intent(a, UpdateActivity::class.java)
                .putExtra("version", req.version).putExtra("url", req.apk_url)
        )
        a.finish()
        return true
    }
}
