package us.zalnonix.promoters.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import us.zalnonix.promoters.App
import us.zalnonix.promoters.data.PositionRow
import us.zalnonix.promoters.rules.Rules
import us.zalnonix.promoters.sync.SyncScheduler

/**
 * The foreground GPS service. While a shift runs ([running]) or a truck tracks without a shift
 * ([assetTracking], config device.track_always) it publishes every fix to [latest] and stores it as
 * a position of the current shift, which SyncWorker uploads.
 */
class LocationService : Service(), LocationListener {
    companion object {
        val latest = MutableStateFlow<Rules.Fix?>(null)
        private val _running = MutableStateFlow(false)
        private val _assetTracking = MutableStateFlow(false)
        val running: StateFlow<Boolean> = _running
        val assetTracking: StateFlow<Boolean> = _assetTracking
        private const val ASSET = "asset"

        /** Android's location as the rules' fix: absent accuracy, speed or bearing become null; the mock
         *  flag uses isMock from API 31 and the deprecated call before that. */
        @Suppress("DEPRECATION")
        fun fixOf(loc: Location) = Rules.Fix(
            loc.latitude, loc.longitude,
            if (loc.hasAccuracy()) loc.accuracy else null,
            Instant.ofEpochMilli(loc.time),
            if (Build.VERSION.SDK_INT >= 31) loc.isMock else loc.isFromMockProvider,
            if (loc.hasSpeed()) loc.speed else null,
            if (loc.hasBearing()) loc.bearing else null,
        )

        /** Tracks the shift in prefs.currentShiftId. */
        fun start(ctx: Context) = launch(ctx, false)

        /** Tracks the vehicle with no shift. */
        fun startAsset(ctx: Context) = launch(ctx, true)

        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, LocationService::class.java)) }

        private fun launch(ctx: Context, asset: Boolean) {
            val i = Intent(ctx, LocationService::class.java).putExtra(ASSET, asset)
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var lastSyncAt = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val asset = intent?.getBooleanExtra(ASSET, false) == true
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("location", "Location", NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(this, "location")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(if (asset) "Vehicle tracking (no shift)" else "On shift — tracking your route")
            .setOngoing(true).build()
        startForeground(1, n)
        _running.value = !asset
        _assetTracking.value = asset
        val lm = getSystemService(LocationManager::class.java)
        try {
            lm.removeUpdates(this)
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // no location permission yet: the screens ask for it before a shift starts
        }
        return START_STICKY
    }

    override fun onLocationChanged(loc: Location) {
        val fix = fixOf(loc)
        latest.value = fix
        val app = App.instance
        val shiftId = if (_running.value) app.prefs.currentShiftId else null
        scope.launch {
            app.db.dao().insertPosition(PositionRow(
                UUID.randomUUID().toString(), shiftId, fix.ts.toString(), fix.lat, fix.lon,
                fix.accuracyM, fix.speedMps, fix.bearingDeg, fix.isMock,
            ))
        }
        // positions go out with the next sync, at most once a minute
        if (System.currentTimeMillis() - lastSyncAt > 60_000L) { lastSyncAt = System.currentTimeMillis(); SyncScheduler.soon(this) }
    }

    override fun onDestroy() {
        runCatching { getSystemService(LocationManager::class.java).removeUpdates(this) }
        _running.value = false
        _assetTracking.value = false
        scope.cancel()
        super.onDestroy()
    }
}
