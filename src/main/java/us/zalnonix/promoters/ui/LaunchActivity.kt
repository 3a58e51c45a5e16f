package us.zalnonix.promoters.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import us.zalnonix.promoters.App
import us.zalnonix.promoters.sync.SyncScheduler

/** App-link entry (/r/<code>): capture the referral, then continue the normal flow. */
class LaunchActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = App.instance.prefs
        // The referral is stored before any early return, so it is kept even when the updater
        // takes over.
        intent?.data?.let { u ->
            if (u.pathSegments.firstOrNull() == "r") u.pathSegments.getOrNull(1)?.let { prefs.referralCode = it }
        }
        SyncScheduler.periodic(this)   // schedule periodic background sync
        // The updater may take over; stop here when it does.
        if (prefs.isLoggedIn && Updater.gate(this)) return
        // Order matters. Truck devices must go through SetupActivity first, and view-as is checked
        // before the shift checks, so it overrides them.
        val next = when {
            !prefs.isProvisioned && prefs.deviceKind != "truck" -> {
                // Unprovisioned non-truck devices become phones with the default
                // server and go straight to login.
                prefs.serverUrl = prefs.serverUrl.ifBlank { "https://server.example" }
                prefs.deviceKind = "phone"
                LoginActivity::class.java
            }
            !prefs.isProvisioned -> SetupActivity::class.java
            !prefs.isLoggedIn -> LoginActivity::class.java
            // Viewing as someone else opens the jobs screen.
            prefs.viewAsName.isNotBlank() -> JobsActivity::class.java
            // With an active shift, contractors and office users go to MainActivity.
            prefs.isContractor && prefs.currentShiftId == null -> JobsActivity::class.java
            prefs.isOffice && prefs.currentShiftId == null -> AdminActivity::class.java
            else -> MainActivity::class.java
        }
        startActivity(Intent(this, next))
        finish()
    }
}
