/*
 * Walks the app's start-up screens under Robolectric against StubServer, one flow per test. The
 * flows cover first launch and setup, enrolling a truck as a kiosk, staff and contractor sign-in,
 * signup with a texted code, licence photos, an account on hold, and a forced update. Each flow
 * opens a screen with open, reads the intent it started with next, and opens the screen named
 * there with that intent. The server's answers come back on other threads, so waitFor turns the
 * main looper until the screen shows them. officePost changes the stub's state through its web
 * forms, and signInContractor sets up the prefs so a test can skip the login screens.
 */
package us.zalnonix.promoters.ui

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import us.zalnonix.promoters.App
import us.zalnonix.promoters.R
import us.zalnonix.promoters.StubServer

/** The start of the app against the office stand-in: each screen opened from the one before it. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Both are read through App.instance on every access rather than captured once.
     */
    private val app get() = App.instance
    private val prefs get() = App.instance.prefs

    /** FileProvider keeps its roots in a static cache, but every test has new app folders. */
    @After fun forgetFileProviderRoots() =
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }

    /**
     * setup() runs the activity through create, start and resume. A null intent gives the activity
     * a default launch intent.
     */
    private fun <T : Activity> open(cls: Class<T>, i: Intent? = null): T = Robolectric.buildActivity(cls, i).setup().get()

    /** The screen [from] started next, checked by class name (other areas' screens are not launched). */
    private fun next(from: Activity, name: String): Intent {
        // nextStartedActivity removes the start from the queue, so calling next twice on one
        // screen reads its starts in order. If nothing was started, the class name is null and the
        // assertion fails.
        val i = shadowOf(from).nextStartedActivity
        assertEquals(name, i?.component?.className?.substringAfterLast('.'))
        return i
    }

    /** Runs the main looper until [done]: the stub's answers reach the screen only then. */
    private fun waitFor(done: () -> Boolean) {
        // The loop polls for at most 60 s, then check throws "timed out". Each pass runs the
        // posted main-thread work and sleeps 20 ms so the server and app threads can move on.
        val until = System.currentTimeMillis() + 60_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * peek leaves the start queued, so the next() that follows can still read and check it.
     */
    private fun waitForNext(a: Activity) = waitFor { shadowOf(a).peekNextStartedActivity() != null }
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** A form posted on the stub's office web pages, signed in as the seed office user. */
    private fun officePost(s: StubServer, path: String, form: String) {
        // Redirects are not followed, so the caller can read the Location header. Writing the body
        // is what sends the POST.
        fun post(p: String, body: String, cookie: String?) = (URL(s.url + p).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false; requestMethod = "POST"; doOutput = true
            cookie?.let { setRequestProperty("Cookie", it) }
            outputStream.use { it.write(body.toByteArray()) }
        }
        // Only the name=value part of the login cookie, before the first ';', is sent back.
        val cookie = post("/login", "user=office&password=office-pass-1", null).getHeaderField("Set-Cookie").substringBefore(';')
        // A post that succeeds is answered with a redirect whose path starts with "/admin".
        assertEquals("/admin", post(path, form, cookie).getHeaderField("Location").take(6))
    }

    /** The seed contractor signed in, as LoginActivity leaves it. */
    private fun signInContractor() {
        // The phone number is the contractor's username. Saving the device kind, both tokens and
        // the server config is what other screens read as being signed in.
        val out = app.api.contractorLogin("5555550100", "contract-pass-1", "test")
        prefs.deviceKind = "phone"; prefs.deviceToken = out.device_token; prefs.sessionToken = out.session_token
        prefs.config = app.api.config()
    }

    @Test fun freshInstallReachesLoginAndSetupPointsItAtTheStub(): Unit = StubServer().use { s ->
        prefs.serverUrl = ""   // a fresh install: the stub runs but the app knows nothing of it
        // With no server address saved, LaunchActivity goes straight to LoginActivity and records
        // the device as a phone.
        val login = open(LoginActivity::class.java, next(open(LaunchActivity::class.java), "LoginActivity"))
        assertEquals("phone", prefs.deviceKind)
        // The hidden way to setup is a long press on the truck label.
        login.findViewById<View>(R.id.truckLabel).performLongClick()
        val setup = open(SetupActivity::class.java, next(login, "SetupActivity"))
        setup.type(R.id.serverUrl, s.url)
        setup.tap(R.id.save)
        next(setup, "LoginActivity")
        assertEquals(s.url, prefs.serverUrl)
    }

    @Test fun truckIsEnrolledByAnAdminAndBecomesAKiosk(): Unit = StubServer().use {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        val owner = ComponentName(app, "us.zalnonix.promoters.Owner")
        // The app is made device owner and active admin so that enrolling as a truck can enable
        // KioskHome and set lock-task packages.
        shadowOf(dpm).setDeviceOwner(owner); shadowOf(dpm).setActiveAdmin(owner)
        val setup = open(SetupActivity::class.java)
        setup.findViewById<RadioButton>(R.id.kindTruck).isChecked = true
        assertEquals(View.VISIBLE, setup.findViewById<View>(R.id.truckFields).visibility)
        setup.type(R.id.truckName, "Truck 7"); setup.type(R.id.adminUser, "sam"); setup.type(R.id.adminPass, "sam-pass-1")
        setup.tap(R.id.save)
        // A staff account without admin rights is refused, and the form stays open for a second
        // try.
        waitFor { setup.text(R.id.status) == "That account isn't an admin." }
        setup.type(R.id.adminUser, "office"); setup.type(R.id.adminPass, "office-pass-1")
        setup.tap(R.id.save)
        waitForNext(setup)
        next(setup, "LoginActivity")
        assertEquals("truck", prefs.deviceKind)
        assertTrue(prefs.deviceToken.isNotBlank())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, "us.zalnonix.promoters.ui.KioskHome")))
        // Lock task is limited to this app's package alone.
        assertArrayEquals(arrayOf(app.packageName), dpm.getLockTaskPackages(owner))
    }

    @Test fun staffSignInRefusesAWrongPasswordThenEnrollsThePhoneWithOfficeRights(): Unit = StubServer().use {
        prefs.deviceKind = "phone"
        val login = open(LoginActivity::class.java)
        login.tap(R.id.modeSwitch)
        // In staff mode the username field takes ordinary text. The mask keeps only the input
        // class and drops the flag bits.
        assertEquals(InputType.TYPE_CLASS_TEXT, login.findViewById<EditText>(R.id.username).inputType and InputType.TYPE_MASK_CLASS)
        login.type(R.id.username, "office"); login.type(R.id.password, "office-pass-2")
        login.tap(R.id.signIn)
        waitFor { login.text(R.id.status) == "Wrong username or password." }
        login.type(R.id.password, "office-pass-1")
        login.tap(R.id.signIn)
        waitForNext(login)
        next(login, "AdminActivity")
        assertTrue(prefs.isOffice)
        assertEquals("office", prefs.officeUser)
        assertTrue(prefs.deviceToken.isNotBlank())
    }

    @Test fun contractorSignsUpWithTheCodeFromTheStub(): Unit = StubServer().use { s ->
        prefs.deviceKind = "phone"
        val login = open(LoginActivity::class.java)
        login.tap(R.id.signup)
        val su = open(SignupActivity::class.java, next(login, "SignupActivity"))
        su.type(R.id.name, "Dana Reyes"); su.type(R.id.phone, "7175550123")
        su.type(R.id.password, "dana1")
        // The hint is recomputed as the field changes: 5 characters are too few, and the later
        // 12-character password, typed again to match, passes.
        assertEquals("Needs at least 8 characters.", su.text(R.id.pwHint))
        su.type(R.id.password, "trail-42-mix"); su.type(R.id.password2, "trail-42-mix")
        assertEquals("✓ Good password", su.text(R.id.pwHint))
        su.type(R.id.zip, "17101")
        // The town comes from a ZIP lookup answered asynchronously.
        waitFor { su.text(R.id.zipTown) == "Harrisburg, PA" }
        su.findViewById<CheckBox>(R.id.agree).isChecked = true
        su.tap(R.id.sendCode)
        waitFor { su.findViewById<View>(R.id.codeFields).visibility == View.VISIBLE }
        // s.code reads the code the stub made for that number.
        val texted = s.code("7175550123")
        su.tap(R.id.callMe)
        waitFor { su.text(R.id.status).startsWith("Calling") }
        // "Call me" makes a new code, so the test waits until it differs from the texted one and
        // then types the newest.
        waitFor { s.code("7175550123") != texted }
        su.type(R.id.code, s.code("7175550123"))
        su.tap(R.id.verify)
        waitForNext(su)
        next(su, "LicenseActivity")   // the latest first: on top, as no licence is on file yet
        next(su, "JobsActivity")
        assertEquals("applied", prefs.accountStatus)
    }

    @Test fun licencePhotosAreRetakenOnTheSideTheOfficeRefuses(): Unit = StubServer().use {
        signInContractor()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val c = Robolectric.buildActivity(LicenseActivity::class.java).setup()
        var lic = c.get()
        /** A shot of [side]; the screen may be recreated while the camera app is open, or the camera cancelled. */
        fun shoot(side: Int, jpeg: ByteArray, recreated: Boolean = false, result: Int = Activity.RESULT_OK) {
            lic.tap(side)
            val camera = shadowOf(lic).nextStartedActivityForResult.intent
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
            val uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            if (result == Activity.RESULT_OK) File(lic.filesDir, "photos/${uri.lastPathSegment}").writeBytes(jpeg)
            if (recreated) lic = c.recreate().get()
            shadowOf(lic).receiveResult(camera, result, null)
        }
        // The front is cut to its first 100 bytes while the back keeps all 4004. The assertions
        // that follow show the stub refusing only the front.
        val photo = byteArrayOf(-1, -40, -1, -32) + ByteArray(4000)
        shoot(R.id.front, photo.copyOf(100), recreated = true); shoot(R.id.back, photo)
        lic.tap(R.id.upload)
        waitFor { lic.text(R.id.front) == "Retake the front" }
        assertEquals("Back done - retake", lic.text(R.id.back))
        // Upload stays off until the refused side is taken again.
        assertFalse(lic.findViewById<Button>(R.id.upload).isEnabled)
        shoot(R.id.front, photo)
        shoot(R.id.back, photo, result = Activity.RESULT_CANCELED)   // a retake given up keeps the photo taken
        lic.tap(R.id.upload)
        waitFor { lic.isFinishing }
        assertEquals("Thanks — your license is on file.", ShadowToast.getTextOfLatestToast())   // the office's answer to the upload
        assertEquals(Activity.RESULT_OK, shadowOf(lic).resultCode)
        // The upload also refreshes prefs.config, where the licence now reads as accepted.
        assertEquals(true, prefs.config?.promoter?.license_ok)
    }

    @Test fun accountOnHoldWaitsUntilTheOfficeReinstatesIt(): Unit = StubServer().use { s ->
        officePost(s, "/admin/signups/4/suspend", "")
        prefs.deviceKind = "phone"
        val login = open(LoginActivity::class.java)
        login.type(R.id.username, "5555550100"); login.type(R.id.password, "contract-pass-1")
        login.tap(R.id.signIn)
        waitForNext(login)
        val waiting = open(WaitingActivity::class.java, next(login, "WaitingActivity"))
        assertEquals("Account on hold", waiting.text(R.id.title))
        // The waiting screen asks for permissions on opening, before any refresh.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(waiting).nextStartedActivity.action)
        officePost(s, "/admin/signups/4/approve", "")
        waiting.tap(R.id.refresh)
        waitForNext(waiting)
        next(waiting, "JobsActivity")
    }

    @Test fun newerAppVersionOpensTheUpdateWhichDownloadsTheApkOrWaitsOutAShift(): Unit = StubServer().use { s ->
        officePost(s, "/admin/settings", "agreement_version=1&gmaps_key=stand-in&version=2.0&version_code=99&apk_url=/app/promoters-2.0.apk")
        signInContractor()
        val gate = next(open(LaunchActivity::class.java), "UpdateActivity")
        val update = open(UpdateActivity::class.java, gate)
        assertEquals("Update required", update.text(R.id.title))
        // With no shift under way, "later" is hidden and the update cannot be put off.
        assertEquals(View.GONE, update.findViewById<View>(R.id.later).visibility)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        update.tap(R.id.install)
        waitForNext(update)
        assertEquals("application/vnd.android.package-archive", shadowOf(update).nextStartedActivity.type)
        // Install downloads the APK into cache/updates and starts the installer with the APK MIME
        // type, once package installs are allowed.
        assertTrue(File(update.cacheDir, "updates/update.apk").length() > 0)

        // during a shift it can wait an hour: the app then opens without it
        prefs.currentShiftId = "shift-1"
        // The same gate intent is reused. With a shift id set, "later" is offered, and
        // LaunchActivity then goes on to MainActivity.
        val later = open(UpdateActivity::class.java, gate)
        later.tap(R.id.later)
        next(open(LaunchActivity::class.java, next(later, "LaunchActivity")), "MainActivity")
    }
}
