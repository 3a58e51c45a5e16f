/*
 * Drives JobsActivity as a contractor would, against a fresh StubServer per test. It covers the
 * board, a job card, the agreement and licence gates, payout setup, the job window, suspension and
 * the bonus screen. Office-side changes go through s.office before the screen is opened or
 * resumed. signIn fills prefs and fetches the config; until idles the main looper and polls; texts
 * reads every visible TextView; press waits for a titled dialog and taps its positive button;
 * started drains the activities launched so far. Waits sit between actions because the screen
 * loads from the server in the background.
 */
package us.zalnonix.promoters.ui

import android.Manifest
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import us.zalnonix.promoters.App
import us.zalnonix.promoters.StubServer
import us.zalnonix.promoters.net.FixIn
import us.zalnonix.promoters.net.SignEventIn
import us.zalnonix.promoters.net.SyncIn

/** The jobs board against the office stand-in, as a contractor uses it. */
@RunWith(RobolectricTestRunner::class)
class JobsActivityTest {
    private val app = App.instance
    /**
     * Set in start and closed in stop, so each test starts from the server's seeded state.
     */
    private lateinit var s: StubServer

    @Before fun start() {
        s = StubServer()
        // A phone with a compass: every job needs the circle photo.
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        // These flags on JobsActivity are reset before each test so one test's values do not carry
        // into the next.
        JobsActivity.jumpToMine = false; JobsActivity.welcomeClosed = false
    }

    @After fun stop() = s.close()

    /** Signs in as LoginActivity does: tokens and name in prefs, then the config. */
    private fun signIn(phone: String = "5555550100", pw: String = "contract-pass-1") {
        // The two defaults are the seeded approved contractor; the device name is Robolectric.
        val out = app.api.contractorLogin(phone, pw, "Robolectric")
        app.prefs.deviceKind = "phone"; app.prefs.deviceToken = out.device_token
        app.prefs.sessionToken = out.session_token; app.prefs.promoterId = out.promoter.id
        app.prefs.promoterName = out.promoter.name
        app.prefs.config = app.api.config()
    }

    /** Takes job 2 and puts out all six of its signs, so it is complete with its pay owed. */
    private fun finishJob2() {
        // Requests job 2, then syncs one placed event per spot of that job, at the spot's own
        // coordinates with accuracy 5 and no shift, so the server sees every spot filled.
        app.api.requestJob(2)
        val now = Instant.now().toString()
        app.api.sync(SyncIn(events = app.api.jobSpots(2).spots.map {
            SignEventIn(id = "e${it.id}", sign_id = "s${it.id}", kind = "placed", shift_id = null, ts = now,
                fix = FixIn(it.lat, it.lon, 5f, now), show_id = 1, pin_lat = it.lat, pin_lon = it.lon, spot_id = it.id)
        }))
    }

    /**
     * Int extras stay Int and every other value is cast to String, so any other value type throws
     * ClassCastException.
     */
    private fun open(vararg extras: Pair<String, Any>): ActivityController<JobsActivity> =
        Robolectric.buildActivity(JobsActivity::class.java, Intent(app, JobsActivity::class.java).apply {
            extras.forEach { (k, v) -> if (v is Int) putExtra(k, v) else putExtra(k, v as String) }
        }).setup()

    /**
     * Idles before the first check, then retries every 50 ms for up to 15 s and fails with what in
     * the message.
     */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ok()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    /**
     * Walks depth-first in child order; only TextViews shown on screen count, so hidden rows are
     * skipped.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.takeIf { it.isShown }?.text?.toString())

    /** Presses the positive button of the dialog with this title once it shows. */
    private fun press(title: String) {
        // Matches the latest AlertDialog by its title view, so a different dialog is never pressed
        // by mistake; idling after the click lets the dialog's handler run.
        var d: AlertDialog? = null
        until("dialog $title") {
            d = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf {
                it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == title
            }
            d != null
        }
        d!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The activities started so far, newest first. */
    private fun started(a: JobsActivity): List<Intent> =
        generateSequence { shadowOf(a).nextStartedActivity }.toList()

    @Test fun boardShowsTheOpenJobsWithTheirPay() {
        signIn()
        val a = open().get()
        // The board has loaded once a row reading Place 6 signs appears.
        until("the board") { texts(a.b.list).any { it.startsWith("Place 6 signs") } }
        assertEquals("Job Board", a.b.heading.text)
        val rows = texts(a.b.list)
        assertTrue(rows.toString(), rows.contains("Riverside Home & Garden Show"))
        assertTrue(rows.toString(), rows.contains("Place 8 signs · West Shore zone"))
        // Some row is a pay amount: a dollar sign followed by a whole number with no leading zero.
        assertTrue(rows.toString(), rows.any { Regex("""\$[1-9]\d*""").matches(it) })
        assertEquals("Welcome, Casey — you're approved", a.b.welcomeTitle.text)
        // The referral card: a long press copies the link.
        a.b.referralCard.performLongClick()
        val link = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals(app.prefs.config!!.promoter.referral!!.link, link)
    }

    @Test fun takingAJobWithoutLicencePhotosOpensTheLicenceGate() {
        // Creates a new contractor and verifies the phone with the code the server issued. The
        // office then approves signup 1001, leaving an approved account with no licence photos.
        app.api.signup("Lee Newman", "5555550123", "Road-trip-77", "Camp Hill, PA", "17011", "")
        app.api.verifyCode("5555550123", s.code("5555550123"))
        s.office("/admin/signups/1001/approve")
        signIn("5555550123", "Road-trip-77")
        val a = open("job_id" to 1).get()
        until("the job card") { texts(a.b.list).contains("Request this job") }
        a.b.list.findViewById<View>(us.zalnonix.promoters.R.id.action).performClick()
        press("Driver's license needed")
        // The dialog's button opens LicenseActivity instead of taking the job.
        assertEquals(LicenseActivity::class.java.name, started(a).first().component!!.className)
    }

    @Test fun takingAJobGoesThroughTheNewAgreementToYourJobs() {
        // Raising the agreement version means the signed-in contractor has to accept it before
        // taking a job.
        s.office("/admin/settings", "agreement_version" to "2", "gmaps_key" to "stand-in")
        signIn()
        val home = open()
        // The board is opened and sent to the background, to be brought back once the job is
        // taken.
        home.pause().stop()
        val card = open("job_id" to 1).get()
        until("the job card") { texts(card.b.list).contains("Request this job") }
        card.b.list.findViewById<View>(us.zalnonix.promoters.R.id.action).performClick()
        press("Updated contractor agreement (v2)")
        press("Take this job?")
        press("It's yours!")
        // Accepting stores the new agreement version in the config, and the job card closes.
        assertEquals("2", app.prefs.config!!.contractor!!.my_agreement_version)
        assertTrue(card.isFinishing)
        // Back on the board, the taken job waits under Your Jobs.
        val a = home.restart().start().resume().get()
        until("Your Jobs") { a.b.heading.text == "Your Jobs" && texts(a.b.list).isNotEmpty() }
        val (status, title) = texts(a.b.list).take(2)
        assertTrue(status, status.matches(Regex("YOUR JOB · READY TO START · STARTS IN [12] d .*")))   // counts down to the window, 2 days on at noon
        assertEquals("Riverside Home & Garden Show · Place 8 signs · West Shore zone", title)
    }

    @Test fun jobCardShowsPayBoxesAndTheZoneMap() {
        signIn()
        val a = open("job_id" to 1).get()
        // Looks the view up on each call, since the list may rebuild its rows.
        val map = { a.b.list.findViewById<android.widget.ImageView>(us.zalnonix.promoters.R.id.zoneMap) }
        until("the zone map") { map()?.drawable != null }
        val rows = texts(a.b.list)
        // The card shows both payment boxes and the gas money box.
        assertTrue(rows.toString(), rows.containsAll(listOf("PAYMENT 1", "PAYMENT 2", "Gas money")))
        // Tapping the zone map opens JobMapActivity for the same job.
        map().performClick()
        val i = started(a).first()
        assertEquals(JobMapActivity::class.java.name, i.component!!.className)
        assertEquals(1, i.getIntExtra("job_id", 0))
    }

    @Test fun paypalEmailSavedInPayoutSheetChangesThePayoutLine() {
        signIn()
        // Job 2 is filled here and approved by the office below, so its pay is owed.
        finishJob2()
        s.office("/admin/jobs/2/approve")
        val a = open("tab" to "mine").get()
        until("the owed job") { texts(a.b.list).contains("Get paid") }
        assertTrue(texts(a.b.list).contains("Set up how you want to be paid and the office sends it"))
        a.b.list.findViewById<View>(us.zalnonix.promoters.R.id.action).performClick()
        var sheet: PayoutSheet? = null
        // The sheet is ready once its binding exists (_b is set).
        until("the payout sheet") { sheet = a.supportFragmentManager.findFragmentByTag("payout") as? PayoutSheet; sheet?._b != null }
        // closed while the email is being saved: the save ends quietly, with no crash
        var crash: Throwable? = null
        // Records any uncaught exception on this thread while the sheet is closed mid-save.
        val main = Thread.currentThread().apply { setUncaughtExceptionHandler { _, e -> crash = e } }
        sheet!!.b.paypalEmail.setText("old@example.com")
        sheet!!.b.paypal.performClick()
        // Dismissed right after tapping save, so the save finishes after the sheet's view is gone.
        sheet!!.dismissNow()
        // The server still receives the email although the sheet closed.
        until("the closed sheet's save") { app.api.payout().ref == "old@example.com" }
        // Extra time for any late callback to reach the closed sheet before the crash check.
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        main.uncaughtExceptionHandler = null
        assertEquals(null, crash)
        a.b.list.findViewById<View>(us.zalnonix.promoters.R.id.action).performClick()
        until("the payout sheet again") { sheet = a.supportFragmentManager.findFragmentByTag("payout") as? PayoutSheet; sheet?._b != null }
        sheet!!.b.paypalEmail.setText("casey@example.com")
        sheet!!.b.paypal.performClick()
        // The sheet's current line confirms the saved PayPal address.
        until("PayPal saved") { sheet!!.b.current.text.startsWith("✓ PayPal: casey") }
        sheet!!.dismiss()
        // Reopening Mine reloads the list with the new payout line.
        a.b.tabMine.performClick()
        until("the new payout line") { texts(a.b.list).contains("The office sends it by Paypal") }
    }

    @Test fun startingAJobKeepsToItsWindow() {
        signIn()
        // The job is requested up front and the needed permissions granted, so starting it asks
        // for none.
        app.api.requestJob(1)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS)
        val early = open("job_id" to 1).get()
        until("Start job") { texts(early.b.list).contains("Start job") }
        early.b.list.findViewById<View>(us.zalnonix.promoters.R.id.action).performClick()
        // Before the job's window opens, Start job only shows Not yet and does not open
        // MainActivity.
        press("Not yet")
        assertTrue(started(early).none { it.component?.className == MainActivity::class.java.name })
        val now = Instant.now()
        // The office moves the window to start an hour ago and end a day from now, so the job can
        // start.
        s.office("/admin/jobs/1/window", "window_start" to now.minusSeconds(3600).toString(),
            "window_end" to now.plusSeconds(86400).toString())
        val a = open("job_id" to 1).get()
        until("Start job") { texts(a.b.list).contains("Start job") }
        a.b.list.findViewById<View>(us.zalnonix.promoters.R.id.action).performClick()
        val i = started(a).first()
        assertEquals(MainActivity::class.java.name, i.component!!.className)
        // MainActivity receives the job id as start_job and pickup as false, and the jobs screen
        // finishes.
        assertEquals(1, i.getIntExtra("start_job", 0))
        assertEquals(false, i.getBooleanExtra("pickup", true))
        assertTrue(a.isFinishing)
    }

    @Test fun aSuspendedAccountGoesToWaitingOnResume() {
        signIn()
        val c = open()
        until("the board") { texts(c.get().b.list).isNotEmpty() }
        // The office suspends signup 4; the account status is checked again on resume.
        s.office("/admin/signups/4/suspend")
        c.pause().resume()
        until("the Waiting screen") { c.get().isFinishing }
        assertEquals(WaitingActivity::class.java.name, started(c.get()).first().component!!.className)
    }

    @Test fun bonusCheckOpensTheBonusScreenOnce() {
        signIn()
        finishJob2()
        val c = open()
        val bonus = { i: Intent -> i.component?.className == BonusActivity::class.java.name }
        val seen = mutableListOf<Intent>()
        // started drains the queue, so launches are collected in seen across retries.
        until("the bonus screen") { seen += started(c.get()); seen.any(bonus) }
        // The next resume checks again; the bonus is marked seen, so it isn't shown twice.
        c.pause().resume()
        // About 1.5 s of idling for the second check to run.
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        seen += started(c.get())
        // single fails if the bonus screen was opened twice.
        val i = seen.single(bonus)
        assertEquals(2, i.getIntExtra("job_id", 0))
        // The bonus for job 2 is 1500 cents.
        assertEquals(1500, i.getIntExtra("cents", 0))
        assertEquals("Riverside Home & Garden Show", i.getStringExtra("show"))
    }
}
