package us.zalnonix.promoters.ui

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.Kiosk
import us.zalnonix.promoters.databinding.ActivitySetupBinding
import us.zalnonix.promoters.net.ApiException

/**
 * First-run setup. Choose whether this device is a promoter's PHONE or a fixed TRUCK (kiosk),
 * then set the server URL — and, for a truck, register it with an admin's credentials, which
 * returns this device's own token.
 *
 * The admin credentials are only passed to the one enrollment call, never stored.
 */
class SetupActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivitySetupBinding.inflate(layoutInflater)
        setContentView(b.root)

        val app = App.instance
        val prefs = app.prefs
        b.serverUrl.setText(prefs.serverUrl.ifBlank { "https://server.example" })
        if (prefs.deviceKind == "truck") b.kindTruck.isChecked = true

        fun refresh() {
            b.truckFields.visibility = if (b.kindTruck.isChecked) View.VISIBLE else View.GONE
        }
        b.kind.setOnCheckedChangeListener { _, _ -> refresh() }
        // Running refresh once makes the truck fields match the stored kind before any change.
        refresh()

        b.save.setOnClickListener {
            val url = b.serverUrl.text.toString().trim()
            // This check accepts both http and https, and rejects a blank entry.
            if (!url.startsWith("http")) { b.status.text = "Enter the server URL."; return@setOnClickListener }
            prefs.serverUrl = url

            // A phone needs nothing more — clear any leftover truck enrollment.
            if (b.kindPhone.isChecked) {
                prefs.deviceKind = "phone"; prefs.deviceToken = ""
                setKioskLauncher(false); startActivity(Intent(this, LoginActivity::class.java)); finish(); return@setOnClickListener
            }

            // Truck: register it with the admin's credentials now, or bail out if anything's missing.
            val truckName = b.truckName.text.toString().trim()
            val adminUser = b.adminUser.text.toString().trim()
            // The password is not trimmed, so leading and trailing spaces are sent as typed.
            val adminPass = b.adminPass.text.toString()
            if (truckName.isEmpty() || adminUser.isEmpty() || adminPass.isEmpty()) {
                b.status.text = "Truck name, admin username and password are all required."; return@setOnClickListener
            }
            // Disabling save stops a second tap from sending a second enrollTruck call while this
            // one is in flight.
            b.save.isEnabled = false; b.status.text = "Registering $truckName…"
            lifecycleScope.launch {
                try {
                    val out = withContext(Dispatchers.IO) { app.api.enrollTruck(adminUser, adminPass, truckName) }
                    // The kind and token are written only after enrollment succeeds. On failure
                    // they keep their earlier values, though serverUrl was already saved above.
                    prefs.deviceKind = "truck"; prefs.deviceToken = out.device_token
                    setKioskLauncher(true); Kiosk.configure(this@SetupActivity)
                    startActivity(Intent(this@SetupActivity, LoginActivity::class.java)); finish()
                } catch (e: ApiException) {
                    b.status.text = when (e.message) {
                        "admin_required" -> "That account isn't an admin."
                        "bad_credentials" -> "Wrong admin username or password."
                        else -> "Couldn't register the truck (${e.code})."
                    }
                } catch (e: Exception) {
                    // With a null message, the trailing ": " is trimmed to ":".
                    b.status.text = "Can't reach $url\n${e.javaClass.simpleName}: ${e.message ?: ""}".trim()
                } finally { b.save.isEnabled = true }
            }
        }
    }

    /** Enable or disable the KioskHome component so this device shows KioskHome instead of the
     *  normal launcher entry. */
    private fun setKioskLauncher(enable: Boolean) {
        // The component name is built from packageName, so it resolves to ui.KioskHome under
        // whatever package this is installed as. DONT_KILL_APP keeps this process running, so the
        // startActivity and finish calls that follow still happen.
        packageManager.setComponentEnabledSetting(
            ComponentName(this, "${packageName}.ui.KioskHome"),
            if (enable) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP)
    }
}
