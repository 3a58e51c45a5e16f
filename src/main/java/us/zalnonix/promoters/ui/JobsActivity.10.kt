package us.zalnonix.promoters.ui

import android.Manifest
import android.content.Intent
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import us.zalnonix.promoters.Compass
import us.zalnonix.promoters.ScreenMirror
import us.zalnonix.promoters.net.JobOut

class JobsActivity : AppCompatActivity() {

    data class Quote(
        val signs: Long, val gas: Long, val bonus: Long, val placing: Long,
        val pSigns: Long, val pGas: Long, val pBonus: Long, val pickup: Long,
        val total: Long
    )

    data class Standing(
        val text: String, val color: Int,
        val owed: Int, val heldBack: Int,
        val approved: Boolean, val done: Boolean, val mine: Boolean
    ) { val getPaid: Boolean get() = done && approved && owed > 0 && text != "PAID" }

    private lateinit var permLauncher: ActivityResultLauncher<Array<String>>
    private var afterPerms: (() -> Unit)? = null



    /** Text explaining why the job can't be started at this time, or null when
     *  its window allows starting now. */
    private fun windowBlock(j: JobOut): String? {
        val fmt = DateTimeFormatter.ofPattern("EEE M/d h:mm a")
        // A missing or unparseable time becomes null. With no start time the job is never blocked
        // by its window.
        val ws = j.window_start?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
        val we = j.window_end?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
        val now = OffsetDateTime.now()
        val fmtS = ws?.atZoneSameInstant(ZoneId.systemDefault())?.format(fmt)
        return when {
            // Checked before the window, so a pickup stays blocked while its parent job is neither
            // complete nor paid, even with no window start. A null parent_status skips this check.
            j.kind == "pickup" && j.parent_status != null &&
                j.parent_status !in listOf("complete", "paid") ->
                "Finish putting the signs out first. The pickup opens when the show closes${fmtS?.let { ", $it" } ?: ""}."
            ws == null -> null
            now.isBefore(ws) ->
                if (j.kind == "pickup")
                    "Pickup opens ${fmtS}, when the show closes. The sooner you start after that, the more of your signs are still out there."
                else
                    "This job opens ${fmtS}. You can look at the route and the photos now, and start placing then."
            // The window end is only enforced for non-pickup jobs. A late pickup is still allowed.
            we != null && now.isAfter(we) && j.kind != "pickup" ->
                "This job's window closed ${we.atZoneSameInstant(ZoneId.systemDefault()).format(fmt)}."
            else -> null
        }
    }

    /** Returns true when jobs can be worked: the circle photo isn't required, or
     *  the phone has a compass. Otherwise shows why not and returns false. */
    private fun noCompass(): Boolean {
        // Not required by the rules? then no compass needed.
        val circleNotNeeded = (app.prefs.config?.scoring?.get("sign_photo_circle") ?: 1.0) < 0.5
        // A missing config or key counts as 1.0, so the circle photo is required. Only values
        // below 0.5 turn it off.
        if (circleNotNeeded || Compass.has(this)) return true
        val d = MaterialAlertDialogBuilder(this)
            .setTitle("No compass on this phone")
            .setMessage(
                "This phone has no compass. Every job sign needs the circle photo, " +
                "which uses the compass to know which way the camera is facing, " +
                "so jobs can't be worked from this phone. Use a phone with a " +
                "compass (nearly all phones made since 2012 have one)."
            )
            .setPositiveButton("OK", null).show()
        ScreenMirror.track(d)
        return false
    }

    /** Requests location, camera and (Android 13+) notification permissions that
     *  are still missing. Returns true if all are granted; otherwise keeps [then]
     *  for after the request and returns false. */
    private fun permGate(then: () -> Unit): Boolean {
        val needed = buildList {
            // A result of 0 is PERMISSION_GRANTED, so any other value means the permission is
            // still missing.
            if (ContextCompat.checkSelfPermission(this@JobsActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != 0)
                add(Manifest.permission.ACCESS_FINE_LOCATION)
            if (ContextCompat.checkSelfPermission(this@JobsActivity,
                    Manifest.permission.CAMERA) != 0)
                add(Manifest.permission.CAMERA)
            // POST_NOTIFICATIONS is only a runtime permission from API 33, so it is never
            // requested on older versions.
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(this@JobsActivity,
                    Manifest.permission.POST_NOTIFICATIONS) != 0)
                add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (needed.isEmpty()) return true
        // Replaces any callback still pending from an earlier request.
        afterPerms = then
        permLauncher.launch(needed.toTypedArray())
        return false
    }

    private fun startJob(j: JobOut) {
        if (!noCompass()) return
        // The callback calls startJob again after the permission result, so the compass,
        // permission, route and window checks all run a second time.
        if (!permGate { startJob(j) }) return
        // An unapproved route blocks starting unless this job is already the current job of an
        // active shift, which lets a started job be resumed.
        if (!j.route_approved &&
            (app.prefs.currentShiftId == null || app.prefs.currentJobId != j.id)) {
            val d = MaterialAlertDialogBuilder(this)
                .setTitle("Route being checked")
                .setMessage("The office is still checking this route — you'll get a nudge in chat when you can start.")
                .setPositiveButton("OK", null).show()
            ScreenMirror.track(d)
            return
        }
        windowBlock(j)?.let { msg ->
            val d = MaterialAlertDialogBuilder(this)
                .setTitle("Not yet")
                .setMessage(msg + if (app.prefs.isTestMode)
                    "\n\nTest mode: you can rehearse anyway; nothing is paid." else "")
                .setPositiveButton("OK", null)
                .also {
                    // Test mode skips only the window check. Compass, permissions and route were
                    // already checked.
                    if (app.prefs.isTestMode) it.setNegativeButton("Start anyway (test)") { _, _ ->
                        reallyStart(j)
                    }
                }
                .show()
            ScreenMirror.track(d)
            return
        }
        reallyStart(j)
    }

    private fun reallyStart(j: JobOut) {
        // The show id changes only when the job has a show. Otherwise the previous value stays.
        app.prefs.currentJobId = j.id; j.show?.let { app.prefs.currentShowId = it.id }
        startActivity(Intent(this, MainActivity::class.java)
            .putExtra("start_job", j.id).putExtra("pickup", j.kind == "pickup"))
        finish()
    }

    companion object {
        @Volatile var welcomeClosed = false

        @Volatile var jumpToMine = false
    }

}
