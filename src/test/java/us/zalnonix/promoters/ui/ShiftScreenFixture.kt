package us.zalnonix.promoters.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import us.zalnonix.promoters.App
import us.zalnonix.promoters.location.LocationService
import us.zalnonix.promoters.stubs.maplibre.ShadowGeoJsonSource
import us.zalnonix.promoters.sync.SyncWorker

/**
 * What the shift screen's tests share: the seeded contractor on taken job 1, started as JobsActivity
 * starts it, against the office stand-in, with GPS fixes fed through Android's location provider.
 * WorkManager is held still: a test that wants a sync runs SyncWorker itself.
 */
abstract class ShiftScreenFixture {
    protected val app get() = App.instance
    private val held = Executor { }
    protected var tracking: ServiceController<LocationService>? = null
    // fixes a few seconds apart, as the provider spaces them
    protected open val fixGapMs = 5_000L
    private var fixAt = 0L

    @Before fun holdWorkManager() {
        WorkManagerImpl.setDelegate(WorkManagerImpl(app,
            Configuration.Builder().setExecutor(held).setTaskExecutor(held).build(), WorkManagerTaskExecutor(held), true))
        forgetFileProviderRoots()
    }

    @After fun release() {
        tracking?.destroy()
        LocationService.latest.value = null
        WorkManagerImpl.setDelegate(null)
        forgetFileProviderRoots()
    }

    /** FileProvider keeps its roots in a static cache, but every test has new app folders. */
    private fun forgetFileProviderRoots() =
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }

    protected fun idleUntil(what: String, ok: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!ok()) {
            check(System.currentTimeMillis() < until) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    /** The seeded contractor signs in, takes job 1 and starts it as JobsActivity does; the tracking service it starts runs. */
    protected fun onShift(): ActivityController<MainActivity> {
        val out = app.api.contractorLogin("5555550100", "contract-pass-1", "Pixel 8")
        app.prefs.deviceKind = "phone"; app.prefs.deviceToken = out.device_token
        app.prefs.sessionToken = out.session_token; app.prefs.promoterId = out.promoter.id; app.prefs.promoterName = out.promoter.name
        val job = app.api.requestJob(1)
        app.prefs.config = app.api.config()
        app.prefs.currentJobId = job.id; app.prefs.currentShowId = job.show!!.id
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        val screen = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("start_job", job.id).putExtra("pickup", false)).setup()
        var started: Intent? = null
        idleUntil("the tracking service starts") {
            started = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == LocationService::class.java.name }
            started != null
        }
        tracking = Robolectric.buildService(LocationService::class.java, started).create().startCommand(0, 1)
        idleUntil("on shift") { screen.get().b.shiftButton.text == "End shift" }
        return screen
    }

    /** A fix [fixGapMs] after the last one, waited for until the app has it. */
    protected fun fix(lat: Double, lon: Double, accuracyM: Float = 5f) {
        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = accuracyM
            fixAt += fixGapMs
            time = System.currentTimeMillis() + fixAt; elapsedRealtimeNanos = (SystemClock.elapsedRealtime() + fixAt) * 1_000_000
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(loc)
        idleUntil("the fix arrives") { LocationService.latest.value?.ts?.toEpochMilli() == loc.time }
    }

    protected fun sync() {
        val now = Executor { it.run() }
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0, now,
            WorkManagerTaskExecutor(now), WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })
        assertEquals(ListenableWorker.Result.success(), runBlocking { SyncWorker(app, params).doWork() })
    }

    protected fun gone(act: MainActivity, tag: String) = idleUntil("$tag sheet closes") { act.supportFragmentManager.findFragmentByTag(tag) == null }

    protected fun source(act: MainActivity, id: String) =
        Shadow.extract<ShadowGeoJsonSource>(act.map!!.style!!.getSourceAs<GeoJsonSource>(id)).data

    /**
     * The camera the screen opened takes [content] as its photo; the result goes to the screen
     * [meanwhile] gives (one recreated while the camera was open), or else to [act]. Returns that screen.
     */
    protected fun takePhoto(act: MainActivity, content: String, meanwhile: () -> MainActivity = { act }): MainActivity {
        val asked = shadowOf(act).nextStartedActivityForResult
        val uri = asked.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(app.filesDir, "photos/${uri.lastPathSegment}").writeText(content)
        return meanwhile().also { shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, null) }
    }
}
