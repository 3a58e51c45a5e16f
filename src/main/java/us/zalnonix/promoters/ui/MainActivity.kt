/*
 * The shift screen: the map with the signs, zones, road and truck, the status lines, the shift
 * and the sheets around it. Most of its work is in the files beside it (extension functions on
 * MainActivity); the class holds their state and starts them. The three constants are private to
 * this file.
 */
package us.zalnonix.promoters.ui

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import us.zalnonix.promoters.App
import us.zalnonix.promoters.R
import us.zalnonix.promoters.ScreenMirror
import us.zalnonix.promoters.data.JurisdictionStore
import us.zalnonix.promoters.data.ShiftRow
import us.zalnonix.promoters.data.SignRow
import us.zalnonix.promoters.data.SpotThumbs
import us.zalnonix.promoters.databinding.ActivityMainBinding
import us.zalnonix.promoters.location.LocationService
import us.zalnonix.promoters.nav.NavLog
import us.zalnonix.promoters.nav.Navigator
import us.zalnonix.promoters.net.Api
import us.zalnonix.promoters.net.JobOut
import us.zalnonix.promoters.net.Voice
import us.zalnonix.promoters.rules.Max
import us.zalnonix.promoters.rules.Milestones
import us.zalnonix.promoters.rules.Pace
import us.zalnonix.promoters.rules.Rules
import us.zalnonix.promoters.rules.Summary
import us.zalnonix.promoters.sync.ChatService
import us.zalnonix.promoters.sync.SyncScheduler

private const val SNAP_FT = 90.0
private const val PACE_BREAK_MIN = 20L
private const val PACE_WINDOW_H = 3L

/** Depth of the ★ road: how many stops the queue is refilled to. */
internal const val ROAD_LENGTH = 5

/** The road route from [me] through [stops], in order; the navigation core asks for it off the main thread. */
suspend fun requestRoute(activity: MainActivity, me: Rules.Fix, stops: List<MainActivity.Cand>): Api.RouteOut =
    activity.fetchRoute(me, stops)

/** A reason picked in the stop card's "can't place here" dialog: report it for [cand]. */
fun onCandDialogClick(
    roadPlanned: Boolean, job: JobOut, roadStop: Int, roadSize: Int, activity: MainActivity,
    cand: MainActivity.Cand, keys: Array<String>, dialog: DialogInterface, which: Int,
) {
    dialog.dismiss()
    activity.lifecycleScope.launch { activity.cantPlaceReport(cand, keys, which) }
}

class MainActivity : AppCompatActivity() {

    /**
     * A stop on the road: the stretch from (lat, lon) to (endLat, endLon), its pay, and the sign
     * dots along it ([bundle]). [road_lat]/[road_lon] is where the truck stops for it.
     */
    @Serializable
    data class Cand(
        val lat: Double,
        val lon: Double,
        val name: String,
        val pts: Int,
        val start: Int,
        val stop: Int,
        val signs: Int,
        val lengthMi: Double,
        val endLat: Double,
        val endLon: Double,
        val driveMin: Double,
        val bundle: List<Paydirt>,
        val spotId: Int = 0,
        val road_lat: Double = lat,
        val road_lon: Double = lon,
        val rank: Int = 0,
        val sv_pano: String? = null,
        val stop_place: String = "",
        val aadt: Int? = null,
        val business: String = "",
    ) {
        val roadLat: Double get() = road_lat
        val roadLon: Double get() = road_lon
        val label: String get() = name + if (business.isNotBlank()) " by $business" else ""
    }

    /** One sign dot of a stop and what a sign there pays. */
    @Serializable
    data class Paydirt(val lat: Double, val lon: Double, val pts: Int)

    /** The road under a point, read from the traffic tiles. */
    data class RoadHit(val aadt: Int?, val name: String, val src: String, val highway: String)

    /** The saved road, so a restarted screen picks it up again. */
    @Serializable
    private class SavedRoad(val shiftId: String?, val road: List<Cand>, val roadStop: Int, val planned: Boolean)

    val app: App get() = App.instance
    lateinit var b: ActivityMainBinding
    var map: MapLibreMap? = null

    // the show's signs
    var total = 0
    var signs: List<SignRow> = emptyList()
    var signsAll: List<SignRow> = emptyList()
    var pickupMode = false
    var pickupStamps: List<Instant> = emptyList()
    var pickupRows: List<Pair<Long, String>> = emptyList()
    private var drivingNow = false
    val driving: Boolean get() = drivingNow
    var shiftPlacedAt: List<Instant> = emptyList()
    var mineYardAt: List<Instant> = emptyList()
    var mineRouteAt: List<Instant> = emptyList()
    var myPlacedAt: List<Instant> = emptyList()

    // the place line
    var lastPlaceCheck = 0L
    var lastCityId: String? = null
    private var lastCountyId: String? = null

    // navigation
    var navigator: Navigator? = null
    var navGen = 0
    var routing = false
    var routeFailedAt = 0L
    var lastManKey = ""
    var offRouteLogged = false
    var navFollow = true
    var rerouting = false
    var routeLastZero = false
    val lastSaid: MutableMap<String, Long> = HashMap()
    var navForKey: String? = null
    var navTargetKey: String? = null
    var legStartFt = -1.0
    var navWasOn = false
    var routeZeroStreak = 0
    var routeHeals = 0
    var overlayHeals = 0
    var arrivedKey: String? = null
    var restingAtKey: String? = null
    var navResting = false

    // the road of stops
    var road: List<Cand> = emptyList()
    var roadStop = 0
    var stopStartedAt: Instant = Instant.now()
    var roadEndless = false
    var roadPlanned = false
    var refilling = false
    var lastRefill: Api.BestSpotsOut? = null
    var collecting = false
    val zoneGuess: MutableMap<String, Double> = HashMap()
    var lastPickupSign: String? = null
    var lastPickupStopNo = 0

    private val shiftIdFlow = MutableStateFlow<String?>(null)
    private val gpsIssue = MutableStateFlow<String?>(null)
    private var shiftStart: Instant? = null
    private var shiftCountSeen = -1
    private var shortReported = 0
    private var plannedMi = 0.0
    private var plannedLegsMi = emptyList<Double>()
    private var legDoneFt = 0.0
    private var bonusSaid = false
    private var centered = false
    private var idleListener: IdleLocationListener? = null
    private var scoreJob: Job? = null
    private var scoreAt = 0L
    private var collectPhoto: PhotoCapture.Pending? = null
    private var leadPhoto: PhotoCapture.Pending? = null
    private var maxRun: Max.Schedule? = null
    private var lastRaceStops: Int? = null
    private var healOff = false
    private var promosShown = false

    // the photo of the collected signs at a job's start
    private val collectCamera = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val p = collectPhoto
        if (ok && p != null) lifecycleScope.launch {
            sendCollectedPhoto(app.prefs.currentJobId, p, LocationService.latest.value)
            b.collect.visibility = if (collecting) View.VISIBLE else View.GONE; refreshHint()
        }
    }

    // the photo of a banner lead, reported where the truck is
    private val leadCamera = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val p = leadPhoto
        val fix = LocationService.latest.value
        if (ok && p != null) { if (fix == null) toast("No GPS fix yet — try again in a moment.") else lifecycleScope.launch { sendLeadPhoto(fix, p) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Updater.gate(this)) return
        if (!app.prefs.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish(); return
        }
        // The ambient cache is set before any style loads.
        OfflineManager.getInstance(this).setMaximumAmbientCacheSize(AMBIENT_CACHE_BYTES, MapFileSourceCallback())
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.map.onCreate(savedInstanceState)
        pickupMode = intent.getBooleanExtra("pickup", false)
        shiftIdFlow.value = app.prefs.currentShiftId

        b.shiftButton.setOnClickListener {
            if (app.prefs.currentShiftId == null) lifecycleScope.launch { startShift(app.prefs.currentJobId) }
            else ScreenMirror.track(AlertDialog.Builder(this)
                .setTitle("End your shift?")
                .setMessage("Tracking stops and the office gets the shift's end.")
                .setPositiveButton("End shift") { _, _ -> lifecycleScope.launch { endShift() } }
                .setNegativeButton("Keep going", null)
                .show())
        }
        b.chat.setOnClickListener { startActivity(Intent(this, ChatActivity::class.java)) }
        b.more.setOnClickListener { AccountSheet().show(supportFragmentManager, "account") }
        b.who.setOnClickListener { ProfileSheet().show(supportFragmentManager, "profile") }
        b.place.setOnClickListener {
            if (lastCityId != null || lastCountyId != null)
                JurisdictionSheet.newInstance(lastCityId, lastCountyId).show(supportFragmentManager, "jurisdiction")
        }
        b.status.setOnClickListener { StatusSheet().show(supportFragmentManager, "status") }
        b.stats.setOnClickListener { openStats() }
        b.fuel.setOnClickListener { FuelSheet().show(supportFragmentManager, "fuel") }
        b.shortBundle.setOnClickListener {
            val cap = (app.prefs.config?.scoring?.get("shortfall_max") ?: 3.0).toInt()
            ShortfallSheet.newInstance(app.prefs.currentJobId, cap, presetShort = true).show(supportFragmentManager, "shortfall")
        }
        b.collect.setOnClickListener {
            PhotoCapture.prepare(this).also { collectPhoto = it; PhotoCapture.open(collectCamera, it, this) }
        }
        b.stopPicked.setOnClickListener { pickFromCard(false) }
        b.stopMissing.setOnClickListener { pickFromCard(true) }
        b.stopUndo.setOnClickListener { undoLastPickup() }

        b.map.getMapAsync { m ->
            map = m
            m.uiSettings.isRotateGesturesEnabled = false
            m.addOnCameraMoveStartedListener { if (it == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) navFollow = false }
            m.addOnMapLongClickListener { placeAt(it); true }
            m.addOnMapClickListener { tapped(it) }
            m.setStyle(Style.Builder().fromJson(styleJson())) { onStyle(it) }
            m.addOnCameraIdleListener { showBestInView() }
        }
        wireRoad()
        collectAll()
        startFromIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        pickupMode = intent.getBooleanExtra("pickup", false)
        startFromIntent(intent)
    }

    /** A job sent by JobsActivity starts its shift (unless that shift runs already); otherwise the saved road comes back. */
    private fun startFromIntent(i: Intent) {
        val jobId = i.getIntExtra("start_job", 0)
        lifecycleScope.launch {
            if (jobId > 0) {
                val cur = app.prefs.currentShiftId?.let { withContext(Dispatchers.IO) { app.db.dao().shift(it) } }
                if (cur == null || cur.jobId != jobId) {
                    if (cur != null) endShift()
                    startShift(jobId)
                } else resumeShift(cur)
                val job = app.prefs.config?.contractor?.job?.takeIf { it.id == jobId }
                // A placement job starts with a photo of the signs picked up at the yard.
                if (job != null && job.kind == "placement" && job.collected_at == null) {
                    collecting = true; b.collect.visibility = View.VISIBLE; refreshHint()
                } else if (!pickupMode) loadPlannedRoad(jobId, false)
            } else {
                app.prefs.currentShiftId?.let { sid -> withContext(Dispatchers.IO) { app.db.dao().shift(sid) } }?.let { resumeShift(it) }
                restoreRoad()
            }
        }
    }

    /** Opens a shift for [jobId] (0 = no job): its row, the prefs, tracking, and the show's signs. */
    internal suspend fun startShift(jobId: Int) {
        val row = ShiftRow(UUID.randomUUID().toString(), app.prefs.currentShowId.takeIf { it > 0 },
            Instant.now().toString(), jobId = jobId.takeIf { it > 0 })
        withContext(Dispatchers.IO) { app.db.dao().upsertShift(row) }
        app.prefs.currentShiftId = row.id
        resumeShift(row)
        SyncScheduler.soon(this)
        refreshHint()
        runCatching { withContext(Dispatchers.IO) { restoreShiftSigns() } }
    }

    private fun resumeShift(row: ShiftRow) {
        shiftStart = runCatching { Instant.parse(row.startedAt) }.getOrNull()
        shiftCountSeen = -1
        shiftIdFlow.value = row.id
        LocationService.start(this)
    }

    /** Closes the running shift: its end is stored for the next sync and tracking stops. */
    internal suspend fun endShift() {
        val sid = app.prefs.currentShiftId ?: return
        withContext(Dispatchers.IO) {
            val dao = app.db.dao()
            dao.shift(sid)?.let { dao.upsertShift(it.copy(endedAt = Instant.now().toString(), synced = false)) }
        }
        app.prefs.currentShiftId = null
        shiftIdFlow.value = null
        LocationService.stop(this)
        // A truck that the office tracks all day goes back to tracking without a shift.
        if (app.prefs.config?.device?.track_always == true) LocationService.startAsset(this)
        SyncScheduler.soon(this)
        runCatching { withContext(Dispatchers.IO) { releaseTerritoryRoad() } }
        road = emptyList(); roadStop = 0; roadPlanned = false; navigator = null; navWasOn = false
        b.nav.visibility = View.GONE
        saveRoad(); drawRoad(); refreshHint()
    }

    private fun collectAll() {
        val dao = app.db.dao()
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { LocationService.running.collect { onShiftChanged(it) } }
                launch { LocationService.running.collect(KeepScreenOnCollector(this@MainActivity)) }
                launch {
                    combine(dao.unsyncedEventCount(), dao.unsyncedPositionCount(), dao.unsyncedFuelCount(), ::queueTriple)
                        .collect { updateQueueLine(it) }
                }
                launch {
                    combine(LocationService.latest, gpsIssue, LocationService.running) { f, g, r -> Triple(f, g, r) }
                        .collect { updateGpsLine(it) }
                }
                launch { dao.unseenFeed().collect { showChatCount(it) } }
                launch {
                    LocationService.latest.filterNotNull().collect { fix ->
                        updatePlace(fix)
                        if (navigator != null) navTick(fix)
                        else if (navWasOn && !routing && !navResting && routeFailedAt == 0L) startNavigation()
                    }
                }
                launch { JurisdictionStore.ready.filterNotNull().collect { onJurisdictionChanged(it) } }
                launch { JurisdictionStore.records.filter { it.isNotEmpty() }.collect { onJurisdictionsLoaded(it) } }
                val showId = app.prefs.currentShowId
                if (showId > 0) {
                    launch { dao.signTotal(showId).collect { applyTotal(it) } }
                    launch { dao.signsForShow(showId).collect { applySigns(it) } }
                    launch { dao.signsAllForShow(showId).collect { applyPickupSigns(it) } }
                    launch { dao.mySigns(showId).collect { applyMineSigns(it.filter { s -> s.mine }) } }
                }
                launch {
                    shiftIdFlow.collectLatest { sid ->
                        if (sid != null) dao.shiftPlacements(sid).collect {
                            parseShiftPlacedAt(this@MainActivity, sid,
                                loadShiftEvents(this@MainActivity, sid).let { ev ->
                                    val deleted = ev.filter { it.kind == "deleted" }.map { it.signId }.toSet()
                                    ev.filter { it.kind == "placed" && it.signId !in deleted }.map { it.ts }
                                })
                        }
                    }
                }
            }
        }
    }

    override fun onStart() { super.onStart(); b.map.onStart() }

    override fun onResume() {
        super.onResume()
        b.map.onResume()
        gpsIssue.value = gpsProblem()
        if (!LocationService.running.value) startIdleLocation()
        // A truck the office tracks all day is tracked off shift too.
        if (app.prefs.currentShiftId == null && app.prefs.config?.device?.track_always == true && !LocationService.assetTracking.value)
            LocationService.startAsset(this)
        refreshWho()
        BonusCheck.run(this, BONUS_CHECK_GAP_MS)
        ChatService.start(this)
        // A pickup undo that couldn't reach the office is retried by the next sync.
        if (app.prefs.pendingUndoSign.isNotBlank()) SyncScheduler.soon(this)
        lifecycleScope.launch {
            runCatching { withContext(Dispatchers.IO) { syncAll() } }
            checkAccount()
            b.star.visibility = if (app.prefs.isStarEnabled) View.VISIBLE else View.GONE
            showPromotions()
        }
    }

    override fun onPause() { stopIdleLocation(); b.map.onPause(); super.onPause() }
    override fun onStop() { b.map.onStop(); super.onStop() }
    override fun onLowMemory() { super.onLowMemory(); b.map.onLowMemory() }
    override fun onDestroy() { if (::b.isInitialized) b.map.onDestroy(); super.onDestroy() }
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); b.map.onSaveInstanceState(outState) }

    /** Fresh config, with JobsActivity's rule: a session the office no longer takes, or a paused account, signs out. */
    private suspend fun checkAccount() {
        val e = runCatching { withContext(Dispatchers.IO) { refreshConfig(this@MainActivity) } }.exceptionOrNull()
        if (e == null) {
            if (Updater.gate(this)) return
            // A paused account goes to the Waiting screen, as from the jobs board.
            if (app.prefs.accountStatus == "suspended") {
                endShift()
                startActivity(Intent(this, WaitingActivity::class.java)); finish()
            }
            return
        }
        e.sessionRefused()?.let { endShift(); signOutRefused(it) }
    }

    private fun gpsProblem(): String? = when {
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ->
            "Location is off for this app — allow it in Settings"
        getSystemService(LocationManager::class.java)?.isProviderEnabled(LocationManager.GPS_PROVIDER) == false ->
            "GPS is off — turn on Location"
        else -> null
    }

    // --- the map ---

    private fun styleJson(): String {
        val cfg = app.prefs.config
        return MapStyle.json(app.prefs.serverUrl, filesDir, cfg?.traffic_version ?: 0L, cfg?.base_states ?: emptyList(),
            false, cfg?.esri_key ?: "", app.prefs.terrain3d)
    }

    /** The app's layers over the base style: traffic worth, hotspots, sign zones, venue rings, signs, road, route, leads, crew, truck. */
    private fun onStyle(s: Style) {
        val cfg = app.prefs.config
        val sc = cfg?.scoring ?: emptyMap()
        val show = currentShow()
        s.addLayer(MapStyle.trafficLayer(sc).withProperties(PropertyFactory.lineOpacity(0.85f)))
        s.addLayer(MapStyle.haloLayer(HOTSPOT_HALO_M, show?.venue_lat ?: 40.0))
        s.addLayer(MapStyle.hotspotLayer())
        s.addSource(GeoJsonSource(MapStyle.ZONE_SOURCE, FeatureCollection.fromFeatures(emptyList())))
        s.addLayer(MapStyle.zoneLayer(app.prefs.zoneColor))
        s.addSource(GeoJsonSource(MapStyle.RING_SOURCE, FeatureCollection.fromFeatures(venueRings())))
        s.addLayer(MapStyle.ringLayer())
        s.addLayer(MapStyle.ringLabelLayer())
        for (id in listOf(SIGNS, ROAD, ROUTE, LEADS, CREW, TRUCK, BEST)) s.addSource(GeoJsonSource(id, FeatureCollection.fromFeatures(emptyList())))
        routeLayers().forEach { s.addLayer(it) }
        s.addLayer(CircleLayer(BEST, BEST).withProperties(
            PropertyFactory.circleRadius(5f), PropertyFactory.circleColor("#00000000"),
            PropertyFactory.circleStrokeColor("#F5C518"), PropertyFactory.circleStrokeWidth(2f)))
        s.addLayer(CircleLayer(ROAD, ROAD).withProperties(
            PropertyFactory.circleRadius(7f),
            PropertyFactory.circleColor(Expression.switchCase(Expression.get("cur"), Expression.literal("#F5C518"), Expression.literal("#A3A3A3"))),
            PropertyFactory.circleStrokeColor("#000000"), PropertyFactory.circleStrokeWidth(2f)))
        s.addLayer(CircleLayer(SIGNS, SIGNS).withProperties(
            PropertyFactory.circleRadius(6f),
            PropertyFactory.circleColor(Expression.match(Expression.get("status"), Expression.literal("#F5C518"),
                Expression.stop("missing", "#EF4444"), Expression.stop("recovered", "#22C55E"), Expression.stop("stripped", "#22C55E"))),
            PropertyFactory.circleStrokeColor(Expression.switchCase(Expression.get("mine"), Expression.literal("#FFFFFF"), Expression.literal("#000000"))),
            PropertyFactory.circleStrokeWidth(2f)))
        s.addLayer(CircleLayer(LEADS, LEADS).withProperties(
            PropertyFactory.circleRadius(6f), PropertyFactory.circleColor("#C084FC"),
            PropertyFactory.circleStrokeColor("#FFFFFF"), PropertyFactory.circleStrokeWidth(1.5f)))
        s.addLayer(CircleLayer(CREW, CREW).withProperties(
            PropertyFactory.circleRadius(7f), PropertyFactory.circleColor("#38BDF8"),
            PropertyFactory.circleStrokeColor("#FFFFFF"), PropertyFactory.circleStrokeWidth(2f)))
        // The vehicle picked in map settings, turned with the heading; the arrow is a plain dot.
        val vehicle = resources.getIdentifier(app.prefs.vehicleIcon, "drawable", packageName)
        if (vehicle != 0) {
            s.addImage(TRUCK, ContextCompat.getDrawable(this, vehicle)!!)
            s.addLayer(SymbolLayer(TRUCK, TRUCK).withProperties(
                PropertyFactory.iconImage(TRUCK), PropertyFactory.iconRotate(Expression.get("bearing")),
                PropertyFactory.iconRotationAlignment("map"), PropertyFactory.iconAllowOverlap(true)))
        } else s.addLayer(CircleLayer(TRUCK, TRUCK).withProperties(
            PropertyFactory.circleRadius(9f), PropertyFactory.circleColor("#22C55E"),
            PropertyFactory.circleStrokeColor("#FFFFFF"), PropertyFactory.circleStrokeWidth(3f)))
        renderSigns(); drawRoad(); loadLeads()
        navigator?.let { drawRoute(it) }
        lifecycleScope.launch { runCatching { refreshCrew() } }
        LocationService.latest.value?.let { updateTruck(it) }
    }

    /** Rings around the venue: the bonus radius, full credit and the farthest a sign counts, in miles. */
    private fun venueRings(): List<Feature> {
        val show = currentShow() ?: return emptyList()
        val vLat = show.venue_lat ?: return emptyList()
        val vLon = show.venue_lon ?: return emptyList()
        val sc = app.prefs.config?.scoring ?: emptyMap()
        val th = app.prefs.config?.thresholds ?: emptyMap()
        return listOf(
            Triple("bonus", sc["venue_bonus_radius_miles"] ?: 0.5, "venue bonus"),
            Triple("full", th["venue_full_miles"] ?: 30.0, "full pay"),
            Triple("max", th["max_venue_miles"] ?: 100.0, "no pay beyond"),
        ).map { (kind, mi, what) ->
            Feature.fromGeometry(LineString.fromLngLats(MapStyle.circle(vLat, vLon, mi * 1609.344).map { Point.fromLngLat(it[0], it[1]) })).apply {
                addStringProperty("kind", kind); addStringProperty("label", "${"%.1f".format(mi)} mi · $what")
            }
        }
    }

    /** Map settings changed (AccountSheet): the style is built again with its layers. */
    fun reloadMapStyle() {
        val m = map ?: return
        m.setStyle(Style.Builder().fromJson(styleJson())) { s ->
            onStyle(s)
            lifecycleScope.launch { tryRefreshCrew() }
        }
    }

    private fun source(id: String): GeoJsonSource? = map?.style?.getSourceAs(id)

    /** The show's signs on the map, and their zones. */
    fun renderSigns() {
        val live = signs.filter { it.status != "deleted" }
        source(SIGNS)?.setGeoJson(FeatureCollection.fromFeatures(live.map { s ->
            Feature.fromGeometry(Point.fromLngLat(s.lon, s.lat)).apply {
                addStringProperty("id", s.id); addStringProperty("status", s.status); addBooleanProperty("mine", s.mine)
            }
        }))
        val cfg = app.prefs.config
        lifecycleScope.launch {
            val fc = renderZoneCollection(live.filter { it.status == "placed" }, cfg, cfg?.scoring ?: emptyMap())
            source(MapStyle.ZONE_SOURCE)?.setGeoJson(fc)
        }
    }

    /** The truck marker; on a route it sits on the road when the fix is within SNAP_FT of it. */
    fun updateTruck(fix: Rules.Fix) {
        val nav = navigator
        val (lat, lon) = if (nav != null && nav.snapOffFt <= SNAP_FT) nav.snapLat to nav.snapLon else fix.lat to fix.lon
        source(TRUCK)?.setGeoJson(Feature.fromGeometry(Point.fromLngLat(lon, lat)).apply {
            addNumberProperty("bearing", fix.bearingDeg ?: 0f)
        })
        val m = map ?: return
        if (!centered) { centered = true; m.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), 14.0)) }
        else if (navFollow && nav != null) m.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lon)))
    }

    /** Crew members who shared where they are in the feed, the latest spot of each. */
    suspend fun refreshCrew() {
        val since = Instant.now().minusSeconds(CREW_MAX_AGE_S).toString()
        val rows = app.db.dao().feed().first()
            .filter { !it.mine && it.sameShow && it.lat != null && it.lon != null && it.ts >= since }
            .groupBy { it.promoterId ?: it.author.hashCode() }.map { (_, r) -> r.maxBy { it.ts } }
        source(CREW)?.setGeoJson(FeatureCollection.fromFeatures(rows.map { r ->
            Feature.fromGeometry(Point.fromLngLat(r.lon!!, r.lat!!)).apply { addStringProperty("name", r.author) }
        }))
    }

    /** Banner leads near the current fix. */
    fun loadLeads() {
        val me = LocationService.latest.value
        lifecycleScope.launch {
            val leads = runCatching { withContext(Dispatchers.IO) { fetchLeads(me) } }.getOrNull() ?: return@launch
            source(LEADS)?.setGeoJson(FeatureCollection.fromFeatures(leads.map { l ->
                Feature.fromGeometry(Point.fromLngLat(l.lon, l.lat)).apply { addStringProperty("id", l.id) }
            }))
        }
    }

    /** The road's stops from the current one on, the current one marked. */
    fun drawRoad() {
        source(ROAD)?.setGeoJson(FeatureCollection.fromFeatures(road.withIndex().drop(roadStop).flatMap { (i, c) ->
            c.bundle.ifEmpty { listOf(Paydirt(c.lat, c.lon, c.pts)) }.map { d ->
                Feature.fromGeometry(Point.fromLngLat(d.lon, d.lat)).apply {
                    addNumberProperty("n", stopNo(c, i)); addBooleanProperty("cur", i == roadStop)
                }
            }
        }))
        refreshRoadBar(); showDriveStop()
    }

    /** The route line and its casing, under the stop dots. */
    private fun routeLayers(): List<LineLayer> {
        val rs = BaseStyle.roadScale.toFloat()
        return listOf(
            LineLayer(ROUTE_CASING, ROUTE).withProperties(
                PropertyFactory.lineColor("#000000"), PropertyFactory.lineWidth(9f * rs), PropertyFactory.lineOpacity(0.7f),
                PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round")),
            LineLayer(ROUTE, ROUTE).withProperties(
                PropertyFactory.lineColor("#38BDF8"), PropertyFactory.lineWidth(5f * rs),
                PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round")))
    }

    /**
     * The route line of [nav] from its current leg on. When the renderer shows none of it twice in a
     * row its layers are put back (a heal, at most MAX_HEALS a route), and missing stop dots are
     * drawn again; each heal goes to the office's diag log.
     */
    fun drawRoute(nav: Navigator) {
        val me = LocationService.latest.value
        val json = routeJson(nav, nav.legIndex, me?.lat, me?.lon, nav.currentSeg)
        val src = source(ROUTE)
        src?.setGeoJson(json)
        val m = map ?: return
        if (healOff) return
        val box = android.graphics.RectF(0f, 0f, b.map.width.toFloat(), b.map.height.toFloat())
        val rendered = runCatching { m.queryRenderedFeatures(box, ROUTE, ROUTE_CASING).size }.getOrDefault(0)
        val dots = runCatching { m.queryRenderedFeatures(box, ROAD).size }.getOrDefault(0)
        // Nothing at all comes back: the renderer's queries are blind on this device, so healing would only loop.
        if (rendered == 0 && dots == 0) { healOff = true; logBlindRouteQuery(); return }
        val zoom = runCatching { m.cameraPosition.zoom }.getOrDefault(0.0)
        val brackets = json.count { it == '[' }
        routeZeroStreak = if (rendered == 0) routeZeroStreak + 1 else 0
        if (rendered == 0 && routeLastZero && routeHeals < MAX_HEALS) {
            val s = m.style
            val ids = s?.layers?.map { it.id } ?: emptyList()
            diagRouteState(nav.legIndex, nav, nav.currentSeg, brackets, src, s?.getLayer(ROUTE), s?.getLayer(ROUTE_CASING),
                s?.getLayer(ROUTE)?.visibility?.value ?: "none", ids.indexOf(ROUTE).takeIf { it >= 0 }, ids.size, rendered, dots, zoom, s, json)
            routeHeals++
            val ok = s != null && runCatching { routeLayers().forEach { s.removeLayer(it.id); s.addLayerBelow(it, ROAD) } }.isSuccess
            diagRouteHeal("re-add", ok, brackets, dots, nav.legIndex, nav.currentSeg)
        }
        routeLastZero = rendered == 0
        val c = road.getOrNull(roadStop)
        if (rendered > 0 && dots == 0 && c != null) {
            overlayHeals++
            drawRoad()
            lifecycleScope.launch { runCatching { logOverlay("redraw", true, dots, c, zoom) } }
        }
    }

    /** ★ on: the best spots in the part of the map in view. */
    private fun showBestInView() {
        if (!app.prefs.isStarEnabled || (navFollow && navigator != null)) return
        val bounds = runCatching { map?.projection?.visibleRegion?.latLngBounds }.getOrNull() ?: return
        val me = LocationService.latest.value
        lifecycleScope.launch {
            val out = runCatching { withContext(Dispatchers.IO) { bestSpotsRequest(bounds, me, me != null) } }.getOrNull() ?: return@launch
            source(BEST)?.setGeoJson(FeatureCollection.fromFeatures(out.spots.map { s ->
                Feature.fromGeometry(Point.fromLngLat(s.lon, s.lat)).apply { addNumberProperty("pts", s.pts); addStringProperty("name", s.name) }
            }))
        }
    }

    // --- status lines ---

    fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }

    /** Speaks [text]; the same line again within [gapMs] stays quiet. */
    fun say(text: String, gapMs: Long = SAY_GAP_MS) {
        val now = System.currentTimeMillis()
        // Turn prompts are kept apart ("man="), so a new route forgets them.
        val key = (if (ManeuverPrefixFilter(text)) "man=" else "say=") + text
        if (now - (lastSaid[key] ?: 0L) < gapMs) return
        lastSaid[key] = now
        Voice.say(this, app.api, text) {}
    }

    /** Speaks [text] once the speech engine is up (Voice holds lines said before that). */
    fun sayWhenReady(text: String) = say(text, 0L)

    /** Pay earned: a snackbar, confetti and a chime. */
    fun celebrate(pts: Int, why: String, sign: String = "", icon: String = "🎉", label: String = "") {
        Snackbar.make(b.root, "$icon $sign${Money.usd(pts)} · ${label.ifBlank { why }}", 4000).show()
        Confetti.burst(b.root, ContextCompat.getColor(this, R.color.bk_gold))
        Cues.chime(app.prefs.soundCues)
        refreshEarned()
    }

    fun refreshHint() {
        b.hint.text = when {
            collecting -> "First a photo of the signs you picked up — tap the button below."
            app.prefs.currentShiftId == null -> "Start your shift to track your route."
            pickupMode -> "${signs.count { it.status == "placed" }} signs to bring in · $total on the map"
            else -> "Long-press the map where a sign goes · $total on the map"
        }
    }

    /** The office's pay for the show and today, once the uploads are in. */
    fun refreshScore() {
        val showId = app.prefs.currentShowId
        // The queue line asks on every change; the office is asked at most every SCORE_GAP_MS.
        if (showId <= 0 || scoreJob?.isActive == true || System.currentTimeMillis() - scoreAt < SCORE_GAP_MS) return
        scoreAt = System.currentTimeMillis()
        val shiftId = app.prefs.currentShiftId
        scoreJob = lifecycleScope.launch {
            val r = runCatching { withContext(Dispatchers.IO) { app.api.myStats(showId, shiftId) } }.getOrNull() ?: return@launch
            b.score.text = "Sign pay ${Money.usd(r.show.points)}" + (r.shift?.let { " · today ${Money.usd(it.points)}" } ?: "") +
                (r.show.rank?.let { " · #$it of ${r.show.of}" } ?: "")
            val lb = runCatching { withContext(Dispatchers.IO) { fetchLeaderboard(showId) } }.getOrNull() ?: return@launch
            val me = lb.me ?: lb.rows.firstOrNull { it.promoter_id == app.prefs.promoterId }
            b.board.text = "🏆 " + lb.rows.take(3).joinToString(" · ") { "${it.rank}. ${it.name} ${it.signs}" } +
                (me?.takeIf { it.rank > 3 }?.let { " · you #${it.rank} (${it.signs})" } ?: "")
        }
    }

    fun refreshEarned() {
        val job = currentJob()
        b.earned.text = when {
            pickupMode -> "Picked up ${pickupRows.size} · ${Money.usd(pickupTotalCents())}"
            job?.zone?.pay_per_sign_cents != null -> "${myPlacedAt.size} signs on this job · ${Money.usd(myPlacedAt.size * job.zone.pay_per_sign_cents)}"
            else -> ""
        }
    }

    /** The job's (or the show's) sign count against its target, with the pace. */
    fun refreshProgress() {
        b.progress.text = if (pickupMode) "" else Pace.line(Pace.estimate(myPlacedAt, jobTarget()))
    }

    /** The shift line and bar: this shift's signs against the target, and the milestones crossed. */
    fun refreshShiftProgress(sid: String) {
        if (sid != app.prefs.currentShiftId) return
        val target = jobTarget()
        val n = shiftPlacedAt.size
        b.shiftBar.set(n, target)
        val pace = Pace.estimate(shiftPlacedAt, target, breakMs = PACE_BREAK_MIN * 60_000L)
        b.shiftLine.text = Milestones.line(pace, shiftStart)
        b.shiftLine.visibility = View.VISIBLE; b.shiftBar.visibility = View.VISIBLE
        if (n != shiftCountSeen) {
            // Breaks (gaps of PACE_BREAK_MIN or more) in the last PACE_WINDOW_H hours, for the office's pace log.
            val since = Instant.now().minus(Duration.ofHours(PACE_WINDOW_H))
            val breaks = shiftPlacedAt.filter { it.isAfter(since) }.sorted().zipWithNext()
                .count { (a, c) -> Duration.between(a, c).toMinutes() >= PACE_BREAK_MIN }
            lifecycleScope.launch {
                runCatching { diagPace("signs=$n/$target msPerSign=${pace.msPerSign} workMsLeft=${pace.workMsLeft} breaks=$breaks in ${PACE_WINDOW_H}h") }
            }
        }
        refreshMax()
        if (shiftCountSeen >= 0) Milestones.crossed(shiftCountSeen, n, target)?.let { m ->
            Snackbar.make(b.root, "🏁 ${m.name} — $n signs", 4000).show()
            Cues.fanfare(app.prefs.soundCues)
            lifecycleScope.launch { runCatching { postAchievement(m.name, n) } }
        }
        shiftCountSeen = n
    }

    /** My route signs since the job started (all of them with no job start). */
    fun placedForJob(): List<Instant> {
        val since = currentJob()?.started_at?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return mineRouteAt
        return mineRouteAt.filter { !it.isBefore(since) }
    }

    fun refreshWho() {
        val rank = app.prefs.config?.contractor?.rank
        b.who.text = app.prefs.promoterName + (rank?.let { " · ${it.title}" } ?: "")
    }

    fun shiftLabel(onShift: Boolean): CharSequence = if (onShift) "End shift" else "Start shift"

    /** Location off shift while the screen is in front, so the map and the place line still follow. */
    fun startIdleLocation() {
        if (idleListener != null) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val l = IdleLocationListener()
        try {
            getSystemService(LocationManager::class.java).requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 0f, l, mainLooper)
            idleListener = l
        } catch (e: SecurityException) {
            // permission taken away meanwhile: no idle location
        }
    }

    fun stopIdleLocation() {
        idleListener?.let { getSystemService(LocationManager::class.java).removeUpdates(it) }
        idleListener = null
    }

    /** The city or county at [fix] and what it thinks of signs; rechecked at most every PLACE_CHECK_MS. */
    fun updatePlace(fix: Rules.Fix) {
        val now = System.currentTimeMillis()
        if (now - lastPlaceCheck < PLACE_CHECK_MS) return
        lastPlaceCheck = now
        val (here, status, _) = JurisdictionStore.statusAt(fix.lat, fix.lon)
        lastCityId = here?.city?.id
        lastCountyId = here?.county?.id
        val area = here?.city ?: here?.county
        b.place.text = area?.let { "${it.name} · ${JurisdictionSheet.statusLine(status ?: "unknown")}" } ?: ""
        b.place.setTextColor(JurisdictionSheet.statusColor(status))
    }

    private fun openStats() {
        val job = currentJob()
        val lines = arrayListOf<String>()
        if (job != null) {
            lines += "Job|#${job.id} ${job.kind}" + (job.zone?.let { " · ${it.name}" } ?: "")
            lines += "Signs|${myPlacedAt.size} of ${jobTarget()}"
            if (shortReported > 0) lines += "Short|$shortReported"
        }
        // route miles: the legs driven to the stops behind, the way along the current one, the plan
        StatsSheet.newInstance(lines, Triple(plannedLegsMi.take(roadStop).sum(), legDoneFt / 5280, plannedMi))
            .show(supportFragmentManager, "stats")
    }

    // --- sheets' callbacks ---

    /** The bundle came up short (ShortfallSheet): the target drops by [count]. */
    fun jobShortReported(count: Int) {
        shortReported += count
        refreshProgress()
        app.prefs.currentShiftId?.let { refreshShiftProgress(it) }
        say("Noted: $count short. Your target is now ${jobTarget()}.", 0L)
    }

    /** Confirm, then record the sign as deleted (SignSheet). */
    fun askDelete(sign: SignRow) {
        ScreenMirror.track(AlertDialog.Builder(this)
            .setTitle("Delete this sign?")
            .setMessage("Only for a pin in the wrong place — it comes off your count.")
            .setPositiveButton("Delete") { _, _ ->
                lifecycleScope.launch { deleteSignRow(sign, Instant.now().toString(), LocationService.latest.value) }
            }
            .setNegativeButton("Keep", null)
            .show())
    }

    /** A pickup recorded in PickupSheet: said out loud, and on to the next stop. */
    fun announcePickup(missing: Boolean, pts: Int, signId: String?) {
        say("${if (missing) "Missing. You earned " else "Picked up. You earned "}${Money.usd(pts)}.${bonusCountdown()}", 0L)
        lastPickupSign = signId
        b.stopUndo.visibility = View.VISIBLE
        signId?.let { markPickedUp(it, missing) }
        advancePickupRoad(true)
        bonusReached()
    }

    /** A pickup flipped here before the database flow catches up: signsAll keeps the row with its new status; only signs loses it. */
    fun markPickedUp(id: String, missing: Boolean) {
        val st = if (missing) "missing" else "recovered"
        signsAll = signsAll.map { if (it.id == id) it.copy(status = st) else it }
        signs = signs.filter { it.id != id }
    }

    /** A sign placed from PlaceSignSheet (its rows are written): on the map at once, and the road moves on from its stop. */
    suspend fun placed(sheet: PlaceSignSheet, signId: String) {
        // The sheet closes once the rows are written, which ends its scope: finish on the screen's own.
        lifecycleScope.launch {
            val s = app.db.dao().sign(signId) ?: return@launch
            signs = signs.filter { it.id != signId } + s
            renderSigns(); advanceRoadIfPlaced(); refreshHint()
        }
    }

    private fun manualAllowed() = app.prefs.config?.contractor?.manual_signs == true

    /** A long-press where a sign goes: the sheet that quotes and places it. */
    private fun placeAt(p: LatLng) {
        if (pickupMode) return
        PlaceSignSheet.newInstance(p.latitude, p.longitude, manualAllowed = manualAllowed()).show(supportFragmentManager, "place")
    }

    /** A tap: a dot of a stop ahead opens the sheet that places its sign (stops sharing the spot offered too);
     *  a sign opens its own sheet, or the pickup sheet in pickup mode. */
    private fun tapped(p: LatLng): Boolean {
        val reach = maxOf(TAP_PX * (map?.projection?.getMetersPerPixelAtLatitude(p.latitude) ?: 0.0) * Rules.FT_PER_M, TAP_MIN_FT)
        fun ft(lat: Double, lon: Double) = Rules.haversineFt(p.latitude, p.longitude, lat, lon)
        if (!pickupMode) {
            val dots = road.drop(roadStop).flatMap { c -> c.bundle.ifEmpty { listOf(Paydirt(c.lat, c.lon, c.pts)) }.map { c to it } }
                .filter { (_, d) -> ft(d.lat, d.lon) <= reach }.sortedBy { (_, d) -> ft(d.lat, d.lon) }
            dots.firstOrNull()?.let { (c, d) ->
                val alts = dots.map { it.first }.distinct()
                PlaceSignSheet.newInstance(d.lat, d.lon, onDot = true, spotId = c.spotId, roadLat = c.roadLat, roadLon = c.roadLon,
                    label = c.label, pano = c.sv_pano, manualAllowed = manualAllowed(),
                    altIds = alts.map { it.spotId }.toIntArray(), altLabels = alts.map { it.label }.toTypedArray())
                    .show(supportFragmentManager, "place")
                return true
            }
        }
        val s = signs.filter { it.status != "deleted" }.minByOrNull { ft(it.lat, it.lon) }?.takeIf { ft(it.lat, it.lon) <= reach } ?: return false
        if (pickupMode && s.status == "placed") {
            val i = road.indexOfFirst { it.lat == s.lat && it.lon == s.lon }
            PickupSheet.newInstance(s.id, if (i < 0) 0 else stopNo(road[i], i)).show(supportFragmentManager, "pickup")
        } else SignSheet.newInstance(s.id).show(supportFragmentManager, "sign")
        return true
    }

    /** The stop card's Picked / Missing: the sign at the current stop, recorded without a sheet. */
    private fun pickFromCard(missing: Boolean) {
        val c = road.getOrNull(roadStop) ?: return
        val s = signAt(c) ?: return
        b.stopPicked.isEnabled = false; b.stopMissing.isEnabled = false
        lifecycleScope.launch { pickupFromCard(s, missing, c) }
    }

    /** Undo: the sign is out again; a pickup still queued is dropped, one the office has is taken back there. */
    private fun undoLastPickup() {
        val id = lastPickupSign ?: return
        lastPickupSign = null
        b.stopUndo.visibility = View.GONE
        lifecycleScope.launch {
            val dao = app.db.dao()
            val was = dao.sign(id)?.status ?: return@launch
            revertSignStatus(dao, id)
            if (deletePendingPickup(dao, id) == 0) undoLastPickupTask(this@MainActivity, id, dao, was)
        }
    }

    /** Sign out from the account sheet; a running shift ends first. */
    fun confirmLogout() {
        ScreenMirror.track(AlertDialog.Builder(this)
            .setTitle(app.prefs.promoterName)
            .setMessage(if (app.prefs.currentShiftId != null) "End your shift and sign out of the app on this phone?"
                        else "Sign out of the app on this phone?")
            .setPositiveButton("Sign out") { _, _ ->
                lifecycleScope.launch {
                    val contractor = app.prefs.isContractor
                    endShift()
                    val session = app.prefs.sessionToken
                    Thread { runCatching { app.api.logout(session) } }.start()
                    app.prefs.logout()
                    startActivity(Intent(this@MainActivity, LoginActivity::class.java).putExtra("contractor", contractor))
                    finish()
                }
            }
            .setNegativeButton("Cancel", null)
            .show())
    }

    // --- the road of stops ---

    /** A stop's number as the user sees it: its planned rank, else its place in the road. */
    fun stopNo(c: Cand, i: Int): Int = if (c.rank > 0) c.rank else i + 1

    fun stopKey(c: Cand): String = "${c.spotId}@${c.lat},${c.lon}"

    /** A stop as it is spoken. */
    fun where(c: Cand): String = c.stop_place.ifBlank { c.name }

    /** The heading the truck moves on, once it moves. */
    fun movingHeading(fix: Rules.Fix): Float? = fix.bearingDeg?.takeIf { (fix.speedMps ?: 0f) > MOVING_MPS }

    /** Signs the job still needs beyond [extra] queued; 0 (no limit) with no job. */
    fun signsLeftForRoad(extra: Int): Int = currentJob()?.let { (jobTarget() - myPlacedAt.size - extra).coerceAtLeast(0) } ?: 0

    /** Signs standing on the map. */
    fun standingSigns(): List<SignRow> = signs.filter { it.status == "placed" }

    suspend fun fetchBestSpots(me: Rules.Fix, radius: Double, avoid: List<Pair<Double, Double>>, remaining: List<Cand>,
                               left: Int?, last: Cand?): Api.BestSpotsOut =
        fetchNextSpots(me, radius, avoid, remaining, left, last)

    suspend fun stopNoteInBackground(text: String, me: Rules.Fix?, i: Int, c: Cand) = postStopNote(text, me, i, c)

    /** The job's planned stops in drive order; [go] starts navigating to the first. */
    suspend fun loadPlannedRoad(jobId: Int, go: Boolean) {
        val out = runCatching { withContext(Dispatchers.IO) { loadPlannedRoadJobSpots(jobId) } }.getOrElse {
            toast("Couldn't load the planned road (${it.message ?: "no signal"})."); return
        }
        val spots = out.spots.filter { it.kind == "primary" && it.status == "approved" }.sortedWith(JobSpotRankOrder())
        road = spots.map {
            Cand(it.lat, it.lon, it.road.ifBlank { "Stop ${it.rank}" }, it.pts, it.pts, it.rank, 1, 0.0, it.lat, it.lon, 0.0,
                listOf(Paydirt(it.lat, it.lon, it.pts)), spotId = it.id, road_lat = it.road_lat, road_lon = it.road_lon,
                rank = it.rank, sv_pano = it.sv_pano, stop_place = it.stop_place, aadt = it.aadt, business = it.business)
        }
        plannedMi = out.spots.sumOf { it.leg_mi }
        plannedLegsMi = spots.map { it.leg_mi }
        // Max drives the plan's legs and spends the rest of the zone's estimate evenly at the stops.
        val driveS = spots.sumOf { it.leg_s }
        val stopS = currentJob()?.zone?.est_minutes?.let { ((it * 60 - driveS) / spots.size.coerceAtLeast(1)).coerceAtLeast(0.0) } ?: MAX_STOP_S
        maxRun = Max.schedule(spots.map { Max.Stop(it.id, it.lat, it.lon, it.leg_s) }, stopS)
        roadStop = 0; roadPlanned = true; stopStartedAt = Instant.now()
        saveRoad(); drawRoad()
        if (go) startNavigation()
    }

    fun saveRoad() {
        runCatching {
            File(filesDir, ROAD_FILE).writeText(Json.encodeToString(SavedRoad.serializer(),
                SavedRoad(app.prefs.currentShiftId, road, roadStop, roadPlanned)))
        }
    }

    /** The road saved for the running shift. */
    private fun restoreRoad() {
        val saved = runCatching { Json.decodeFromString(SavedRoad.serializer(), File(filesDir, ROAD_FILE).readText()) }.getOrNull() ?: return
        if (saved.shiftId == null || saved.shiftId != app.prefs.currentShiftId) return
        road = saved.road; roadStop = saved.roadStop; roadPlanned = saved.planned
        drawRoad()
    }

    fun refreshRoadBar() {
        b.roadBar.visibility = if (road.isEmpty()) View.GONE else View.VISIBLE
        val c = road.getOrNull(roadStop)
        b.roadBar.text = if (c == null) "All ${road.size} stops done" else
            "Stop ${stopNo(c, roadStop)} · ${road.size - roadStop} of ${road.size} left · ${c.label} · ${Money.usd(c.pts)}"
    }

    /** Closes the sign sheet of a spot that is no longer the current stop. */
    fun clearPlacementView() {
        (supportFragmentManager.findFragmentByTag("place") as? androidx.fragment.app.DialogFragment)?.dismiss()
    }

    /** The stop card for the current stop; its pickup buttons in pickup mode. */
    fun showDriveStop() {
        val c = road.getOrNull(roadStop)
        b.stopCard.visibility = if (c == null) View.GONE else View.VISIBLE
        if (c == null) return
        b.stopTitle.text = "Stop ${stopNo(c, roadStop)} · ${c.label} · ${Money.usd(c.pts)}"
        val pick = if (pickupMode) View.VISIBLE else View.GONE
        b.stopPicked.visibility = pick; b.stopMissing.visibility = pick
        b.stopActions.visibility = if (pickupMode) View.GONE else View.VISIBLE
        b.stopCant.isEnabled = c.spotId > 0 && currentJob() != null
        b.stopPhoto.isEnabled = c.spotId > 0
        b.stopBack.isEnabled = roadStop > 0
        b.stopNext.isEnabled = roadStop + 1 < road.size
    }

    /** The road's buttons: the stop card's actions, the road bar (go), ★ and a banner lead. */
    private fun wireRoad() {
        b.roadBar.setOnClickListener { navigator = null; startNavigation() }
        b.star.setOnClickListener { refillStar("★ golden path") }
        b.lead.setOnClickListener { PhotoCapture.prepare(this).also { leadPhoto = it; PhotoCapture.open(leadCamera, it, this) } }
        b.stopCant.setOnClickListener {
            val c = road.getOrNull(roadStop) ?: return@setOnClickListener
            val job = currentJob() ?: return@setOnClickListener
            ScreenMirror.track(AlertDialog.Builder(this).setTitle("Can't place at ${c.label}?")
                .setItems(CANT_LABELS, CantPlaceReasonListener(roadPlanned, job, roadStop, road.size, this, c, CANT_KEYS))
                .setNegativeButton("Cancel", null).show())
        }
        b.stopBad.setOnClickListener {
            val c = road.getOrNull(roadStop) ?: return@setOnClickListener
            ScreenMirror.track(AlertDialog.Builder(this).setTitle("Mark ${c.label} bad?")
                .setItems(CANT_LABELS) { _, which ->
                    lifecycleScope.launch { markBad(c.bundle.ifEmpty { listOf(Paydirt(c.lat, c.lon, c.pts)) }, c, CANT_KEYS[which]) }
                }
                .setNegativeButton("Cancel", null).show())
        }
        b.stopNote.setOnClickListener {
            val c = road.getOrNull(roadStop) ?: return@setOnClickListener
            val i = roadStop
            val text = EditText(this).apply { hint = "For the crew: parking, a gate, a dog…" }
            ScreenMirror.track(AlertDialog.Builder(this).setTitle("Note on stop ${stopNo(c, i)}").setView(text)
                .setPositiveButton("Post") { _, _ ->
                    val t = text.text.toString().trim()
                    if (t.isNotEmpty()) lifecycleScope.launch { stopNoteOnIo(t, LocationService.latest.value, i, c); toast("Posted to the crew feed.") }
                }
                .setNegativeButton("Cancel", null).show())
        }
        b.stopPhoto.setOnClickListener {
            val c = road.getOrNull(roadStop)?.takeIf { it.spotId > 0 } ?: return@setOnClickListener
            val iv = ZoomImageView(this)
            val dlg = AlertDialog.Builder(this).setTitle(c.label).setView(iv).setPositiveButton("Close", null).show()
            ScreenMirror.track(dlg)
            lifecycleScope.launch { loadSpotPhoto(iv, dlg, c) }
        }
        b.stopNext.setOnClickListener {
            val i = roadStop
            val c = road.getOrNull(i) ?: return@setOnClickListener
            val next = road.getOrNull(i + 1) ?: return@setOnClickListener
            lifecycleScope.launch {
                val r = runCatching { withContext(Dispatchers.IO) { previewRoute(c, next, i) } }.getOrElse {
                    toast("Couldn't get the route (${it.message ?: "no signal"})."); return@launch
                }
                source(ROUTE)?.setGeoJson(routeJson(toNavigator(r), 0, null, null, -1))
                toast("Then stop ${stopNo(next, i + 1)} · ${next.label} · ${"%.1f".format(r.distance_mi)} mi")
            }
        }
        b.stopBack.setOnClickListener {
            val i = roadStop - 1
            val c = road.getOrNull(i) ?: return@setOnClickListener
            val sign = signAt(c) ?: return@setOnClickListener toast("No sign stands at stop ${stopNo(c, i)}.")
            ScreenMirror.track(AlertDialog.Builder(this).setTitle("Reopen stop ${stopNo(c, i)}?")
                .setMessage("Its sign comes off the map and the stop is yours to do again.")
                .setPositiveButton("Reopen") { _, _ ->
                    lifecycleScope.launch { pullBackStop(sign, Instant.now().toString(), LocationService.latest.value, i, c) }
                }
                .setNegativeButton("Cancel", null).show())
        }
    }

    /** ★: the road is topped up with the next best spots around the truck. */
    private fun refillStar(reason: String, rescore: Boolean = false) {
        val me = LocationService.latest.value ?: return toast("Waiting for GPS…")
        if (refilling) return
        roadEndless = true; refilling = true
        val remaining = road.drop(roadStop)
        lifecycleScope.launch { refillRoad(remaining, rescore, reason, me, currentJob()?.let { signsLeftForRoad(remaining.size) }) }
    }

    /** A placed sign at the current stop moves the road on. */
    fun advanceRoadIfPlaced() {
        if (pickupMode) return
        val c = road.getOrNull(roadStop) ?: return
        if (signAt(c) == null) return
        roadStop++; stopStartedAt = Instant.now(); arrivedKey = null
        saveRoad(); drawRoad()
        // The ★ road tops itself up when it runs low; guidance that was on goes on to the next stop.
        if (roadEndless && road.size - roadStop < ROAD_LOW) refillStar("Road running low", rescore = true)
        if (navWasOn && roadStop < road.size) { navigator = null; startNavigation() }
        refreshMax()
    }

    /** Pickup mode: the signs still out, nearest first; [moved] starts the next stop's timer. */
    fun advancePickupRoad(moved: Boolean = false) {
        val me = LocationService.latest.value
        val out = signsAll.filter { it.status == "placed" }.map { s ->
            Cand(s.lat, s.lon, "sign ${s.id.take(4)}", 0, 0, 0, 1, 0.0, s.lat, s.lon, 0.0, listOf(Paydirt(s.lat, s.lon, 0)))
        }
        road = if (me != null) out.sortedWith(StopChoicesComparator(me.lat, me.lon)) else out
        roadStop = 0
        if (moved) stopStartedAt = Instant.now()
        saveRoad(); drawRoad()
    }

    /** The sign standing at stop [c], if any. */
    fun signAt(c: Cand): SignRow? =
        (if (pickupMode) signsAll else signs).firstOrNull { it.status == "placed" && Rules.haversineFt(it.lat, it.lon, c.lat, c.lon) <= SIGN_AT_FT }

    /** Pay for this shift's pickups: signs back and signs reported missing. */
    fun pickupTotalCents(): Int {
        val job = currentJob() ?: return 0
        val done = signsAll.filter { it.id in pickedUp() }
        return done.count { it.status == "recovered" || it.status == "stripped" } * job.recovered_cents +
            done.count { it.status == "missing" } * job.missing_cents
    }

    private fun pickupBonusLeft(): Int? {
        val job = currentJob()?.takeIf { it.bonus_cents > 0 } ?: return null
        val need = (job.sign_count * job.bonus_min_pct + 99) / 100
        return need - pickedUp().size
    }

    // This shift's pickups, with the one just recorded before the database flow catches up.
    private fun pickedUp() = (pickupRows.map { it.second } + listOfNotNull(lastPickupSign)).toSet()

    fun bonusCountdown(): String = pickupBonusLeft()?.takeIf { it > 0 }?.let { " $it more for the bonus." } ?: ""

    fun bonusReached() {
        val left = pickupBonusLeft() ?: return
        if (left > 0 || bonusSaid) return
        bonusSaid = true
        celebrate(currentJob()?.bonus_cents ?: 0, "pickup bonus reached")
    }

    // --- navigation ---

    fun setDriving(on: Boolean) { drivingNow = on }

    /**
     * Asks for a route from the current fix through the road's stops (the first fix starts it when
     * there is none yet). [keepRoute] keeps the current route and its guidance until the new one comes.
     */
    fun startNavigation(keepRoute: Boolean = false) {
        navWasOn = true
        val me = LocationService.latest.value ?: return
        if (roadStop >= road.size) return
        navGen++; routing = true; navResting = false
        if (!keepRoute) { navigator = null; source(ROUTE)?.setGeoJson(FeatureCollection.fromFeatures(emptyList())) }
        val gen = navGen
        lifecycleScope.launch { navigateToStops(gen, me, road.drop(roadStop), keepRoute) }
    }

    /** Loads the next stops' Street View stills and the road's aerial thumbnails ahead of arriving there. */
    fun prewarmApproach() {
        val ids = road.drop(roadStop).take(3).map { it.spotId }.filter { it > 0 }
        val thumbs = road.drop(roadStop).take(SpotThumbs.AHEAD).map { it.spotId }
        lifecycleScope.launch { runCatching { us.zalnonix.promoters.data.SpotStills.prefetch(app, ids); SpotThumbs.prefetch(app, thumbs) } }
    }

    /** True when the route starts with a U-turn. */
    fun backtrack(route: Api.RouteOut): Boolean =
        route.legs.firstOrNull()?.maneuvers?.take(2)?.any { it.type == UTURN_RIGHT || it.type == UTURN_LEFT } ?: false

    /**
     * One fix on the route (timed by the fix's own clock): the turn card, the spoken prompts, a new
     * route when the fix stays off this one, and arrival at the stop.
     */
    fun navTick(me: Rules.Fix) {
        val nav = navigator ?: return
        val now = me.ts.toEpochMilli()
        val st = nav.update(me.lat, me.lon, now)
        val c = road.getOrNull(roadStop)
        NavLog.log("tick", fix = me, st = st, nav = nav, stopRank = c?.stop ?: 0)
        if (st.arrivedLeg || st.done) { arrive(me, c); return }
        val mv = nav.legs.getOrNull(st.legIndex)?.maneuvers?.getOrNull(st.maneuverIndex)
        if (legStartFt < 0) legStartFt = st.distToStopFt
        val pct = if (legStartFt > 0) ((legStartFt - st.distToStopFt) / legStartFt * 100).toInt().coerceIn(0, 100) else 0
        legDoneFt = (legStartFt - st.distToStopFt).coerceAtLeast(0.0)
        b.nav.visibility = View.VISIBLE
        b.navArrow.text = Navigator.arrow(mv?.type ?: 0)
        b.navDist.text = Navigator.fmtFt(st.distToManeuverFt)
        b.navText.text = if (rerouting) "Rerouting…" else mv?.instruction ?: ""
        b.navSub.visibility = View.VISIBLE
        b.navSub.text = (c?.let { "Stop ${stopNo(it, roadStop)} · " } ?: "") + "$pct% of the way"
        // A new route opens with its first maneuver; after that the navigator's prompts, each once.
        val text = nav.speech(st) ?: if (lastManKey.isEmpty()) nav.legs.getOrNull(st.legIndex)?.maneuvers?.firstOrNull()?.instruction else null
        if (!text.isNullOrBlank()) {
            lastManKey = "man=${st.legIndex}:${st.maneuverIndex}:${nav.lastPhase}"
            say(text, 0L)
            NavLog.log("say", text, me, st, nav, nav.lastPhase, c?.stop ?: 0)
        }
        if (st.offRouteFt > OFF_ROUTE_FT && !offRouteLogged) { offRouteLogged = true; NavLog.log("off_route", "", me, st, nav) }
        if (!routing && nav.needsReroute(now)) {
            rerouting = true; b.navText.text = "Rerouting…"
            NavLog.log("reroute", "", me, st, nav)
            startNavigation(true)
        }
        drawRoute(nav)
    }

    /** The truck is at the current stop: guidance rests there until the stop is done. */
    private fun arrive(me: Rules.Fix, c: Cand?) {
        NavLog.log("arrive", c?.name ?: "", me, stopRank = c?.stop ?: 0)
        navigator = null; navResting = true; setDriving(false)
        source(ROUTE)?.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
        b.navArrow.text = "📍"; b.navDist.text = Navigator.fmtFt(0.0); b.navSub.visibility = View.GONE
        if (c == null) { b.navText.text = "Every stop is done."; return }
        val key = stopKey(c)
        restingAtKey = key
        b.navText.text = "Stop ${stopNo(c, roadStop)} · ${c.label}"
        if (arrivedKey != key) {
            arrivedKey = key
            say(if (c.signs > 1) "${c.name}. ${c.signs} signs along the next ${"%.1f".format(c.lengthMi)} miles. Space them out."
                else "You've reached ${where(c)}. Long-press the exact spot to place.", 0L)
        }
        showDriveStop(); refreshMax()
    }

    /** The race against Max, the pacer who runs the planned road on your work clock (breaks left out). */
    private fun refreshMax() {
        val run = maxRun ?: return
        val start = currentJob()?.started_at?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: shiftStart ?: return
        val wallS = Duration.between(start, Instant.now()).seconds.toDouble()
        val events = placedForJob().map { Duration.between(start, it).seconds.toDouble() }.filter { it >= 0 }.sorted()
        val t = Max.clock(wallS, Max.breaks(events, run.stops.map { it.legS + run.stopS }, wallS))
        val race = Max.race(run, t, roadStop)
        val line = Max.line(race)
        b.maxLine.visibility = View.VISIBLE
        b.maxLine.text = "🏁 $line"
        if (race.stops != lastRaceStops) {
            lastRaceStops = race.stops
            sendMaxDiag("t=${t.toInt()} you=$roadStop max=${race.maxDone} finished=${race.maxFinished} $line")
        }
    }

    /** Promotions the office gave since the last look, once; then marked seen. */
    private fun showPromotions() {
        val p = app.prefs.config?.contractor?.promotions_unseen.orEmpty()
        if (p.isEmpty() || promosShown) return
        promosShown = true
        ScreenMirror.track(AlertDialog.Builder(this)
            .setTitle("🏅 You've been promoted")
            .setMessage(p.joinToString("\n") { it.text.ifBlank { "${it.from} → ${it.to}" } })
            .setPositiveButton("Nice") { _, _ ->
                lifecycleScope.launch { runCatching { withContext(Dispatchers.IO) { markPromotionsSeen(p.map { it.id }) } } }
            }
            .show())
    }

    // --- what PlaceSignSheet reads off the map ---

    /** The road under (lat, lon) in the traffic tiles. */
    fun roadNear(lat: Double, lon: Double): RoadHit? = runCatching {
        val m = map ?: return null
        val f = m.queryRenderedFeatures(m.projection.toScreenLocation(LatLng(lat, lon)), MapStyle.TRAFFIC_LAYER).firstOrNull()
            ?: return null
        RoadHit(if (f.hasProperty("aadt")) f.getNumberProperty("aadt").toInt() else null,
            if (f.hasProperty("name")) f.getStringProperty("name") else "", "traffic",
            if (f.hasProperty("highway")) f.getStringProperty("highway") else "")
    }.getOrNull()

    fun trafficLoaded(): Boolean = MapStyle.trafficFile(filesDir).exists()

    /** My signs within the venue-bonus radius. */
    fun signsAtVenue(): Int {
        val show = currentShow() ?: return 0
        val r = app.prefs.config?.scoring?.get("venue_bonus_radius_miles") ?: 0.5
        return signs.count { it.mine && it.status == "placed" && (Rules.venueMiles(it.lat, it.lon, show.venue_lat, show.venue_lon) ?: Double.MAX_VALUE) <= r }
    }

    private fun hotspots(lat: Double, lon: Double, radiusFt: Double): List<Pair<Feature, Double>> = runCatching {
        val m = map ?: return emptyList()
        val c = m.projection.toScreenLocation(LatLng(lat, lon))
        val px = (radiusFt / Rules.FT_PER_M / m.projection.getMetersPerPixelAtLatitude(lat)).toFloat()
        m.queryRenderedFeatures(android.graphics.RectF(c.x - px, c.y - px, c.x + px, c.y + px), MapStyle.HOT_LAYER)
            .mapNotNull { f -> (f.geometry() as? Point)?.let { p -> f to Rules.haversineFt(lat, lon, p.latitude(), p.longitude()) } }
            .filter { it.second <= radiusFt }
    }.getOrDefault(emptyList())

    fun hotspotCount(lat: Double, lon: Double, radiusFt: Double = HOTSPOT_FT): Int = hotspots(lat, lon, radiusFt).size

    /** The nearest hotspot within [radiusFt]: its name and kind. */
    fun hotspotNear(lat: Double, lon: Double, radiusFt: Double): Pair<String, String>? =
        hotspots(lat, lon, radiusFt).minByOrNull { it.second }?.first?.let { f ->
            (if (f.hasProperty("name")) f.getStringProperty("name") else "business") to
                (if (f.hasProperty("kind")) f.getStringProperty("kind") else "")
        }

    /** Every standing sign as (lat, lon, zone ft). */
    fun otherSigns(): List<Triple<Double, Double, Double?>> = signs.filter { it.status == "placed" }.map { Triple(it.lat, it.lon, it.spacingFt) }

    fun shiftPlaced(): Int = shiftPlacedAt.size

    // --- helpers ---

    private fun currentShow() = app.prefs.config?.shows?.firstOrNull { it.id == app.prefs.currentShowId }

    private fun currentJob() = app.prefs.config?.contractor?.job?.takeIf { it.id == app.prefs.currentJobId }

    /** The job's signs less those reported short, else the daily target. */
    private fun jobTarget(): Int =
        ((currentJob()?.sign_count ?: (app.prefs.config?.scoring?.get("daily_sign_target") ?: 100.0).toInt()) - shortReported)
            .coerceAtLeast(1)

    private companion object {
        const val AMBIENT_CACHE_BYTES = 200L * 1024 * 1024
        const val SIGNS = "signs"
        const val ROAD = "road-dots"
        const val ROUTE = "route"
        const val ROUTE_CASING = "route-casing"
        const val LEADS = "leads"
        const val CREW = "crew"
        const val TRUCK = "truck"
        const val ROAD_FILE = "road.json"
        const val HOTSPOT_HALO_M = 150.0
        const val HOTSPOT_FT = 500.0
        const val SIGN_AT_FT = 150.0
        const val TAP_PX = 24.0
        const val TAP_MIN_FT = 60.0
        const val CREW_MAX_AGE_S = 2 * 3600L
        const val PLACE_CHECK_MS = 30_000L
        const val SAY_GAP_MS = 20_000L
        const val SCORE_GAP_MS = 30_000L
        const val BONUS_CHECK_GAP_MS = 10 * 60_000L
        const val MOVING_MPS = 2f
        const val UTURN_RIGHT = 12
        const val UTURN_LEFT = 13
        const val BEST = "best-spots"
        const val MAX_HEALS = 3
        const val OFF_ROUTE_FT = 200.0
        const val ROAD_LOW = 2
        const val MAX_STOP_S = 180.0
        /** "Can't place here" and "bad spot" reasons: the office's keys and what the driver reads. */
        val CANT_KEYS = arrayOf("no_room", "private", "unsafe", "not_allowed", "other")
        val CANT_LABELS = arrayOf("No room / no shoulder", "Private property", "Not safe to stop", "Signs not allowed here", "Something else")
    }
}
