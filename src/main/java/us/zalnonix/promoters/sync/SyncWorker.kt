/*
 * Pushes locally queued shifts, positions, sign events, fuel stops, issues and shortfalls to the
 * server in one sync call, marks the sent rows synced, then applies the server's verdict on each
 * sign event. After that it uploads pending photos and refreshes config, jurisdictions, the feed
 * and the current show's sign fleet. doWork runs these steps in order inside one try, so any
 * thrown exception skips every later step. A 401 ends as success with the queue kept, and other
 * failures ask WorkManager to retry. The throttle stamps in the companion and the top-level
 * refusal map are shared by every run in the process and reset when the process restarts.
 */
package us.zalnonix.promoters.sync

import android.content.Context
import androidx.room.withTransaction
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import us.zalnonix.promoters.App
import us.zalnonix.promoters.data.JurisdictionStore
import us.zalnonix.promoters.net.ApiException
import us.zalnonix.promoters.net.FixIn
import us.zalnonix.promoters.net.FuelStopIn
import us.zalnonix.promoters.net.IssueIn
import us.zalnonix.promoters.net.PositionIn
import us.zalnonix.promoters.net.ShiftIn
import us.zalnonix.promoters.net.ShortfallIn
import us.zalnonix.promoters.net.SignEventIn
import us.zalnonix.promoters.net.SyncIn

// last spoken refusal per reason (rate-limit: 1 line / reason / 10 min)
private val saidRefusal = mutableMapOf<String, Long>()

class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    // Returns success without any network call when the device is not provisioned or not logged
    // in, so WorkManager does not keep retrying in that state.
    override suspend fun doWork(): Result {
        val app = App.getInstance()
        if (!app.prefs.isProvisioned() || !app.prefs.isLoggedIn()) return Result.success()
        val dao = app.db.dao()
        return try {
            // The unsynced rows are read before the sync request, and only the ids in these lists
            // are marked afterwards, so rows queued while the request is in flight wait for the
            // next run.
            val shifts = dao.unsyncedShifts()
            val positions = dao.unsyncedPositions()
            // retry a pickup undo queued earlier; drop it once it succeeds or fails
            // with a non-HTTP API error
            app.prefs.getPendingUndoSign().takeIf { it.isNotBlank() }?.let { sid ->
                val undo = runCatching { app.api.undoPickup(sid) }
                if (undo.isSuccess) {
                    app.prefs.setPendingUndoSign("")
                } else {
                    // A failure that is not an ApiException gives a null message here, so the undo
                    // id is kept just like an error message starting with "HTTP" and is retried
                    // next run.
                    val message = (undo.exceptionOrNull() as? ApiException)?.message
                    if (message != null && !message.startsWith("HTTP")) app.prefs.setPendingUndoSign("")
                }
            }
            val events = dao.unsyncedEvents()
            val fuel = dao.unsyncedFuelStops()
            val issues = dao.unsyncedIssues()
            val shortfalls = dao.unsyncedShortfalls()
            // If all six lists are empty, the sync call, the event handling and the position
            // pruning are all skipped.
            if (shifts.isNotEmpty() || positions.isNotEmpty() || events.isNotEmpty() ||
                fuel.isNotEmpty() || issues.isNotEmpty() || shortfalls.isNotEmpty()) {
                // If this call throws, nothing below is marked synced, and the whole batch is sent
                // again on a later run.
                val out = app.api.sync(SyncIn(
                    shifts = shifts.map { ShiftIn(it.id, it.showId, it.startedAt, it.endedAt, it.jobId) },
                    positions = positions.map { PositionIn(it.id, it.shiftId, it.ts, it.lat, it.lon, it.accuracyM, it.speedMps, it.heading, it.isMock) },
                    events = events.map { e ->
                        SignEventIn(
                            e.id, e.signId, e.kind, e.shiftId, e.ts,
                            FixIn(e.fixLat, e.fixLon, e.fixAccuracyM, e.fixTs, e.fixIsMock),
                            e.note,
                            Json.decodeFromString(ListSerializer(String.serializer()), e.photoIdsJson),
                            e.showId, e.signType, e.pinLat, e.pinLon, e.aadt, e.road, e.roadClass,
                            e.partsJson?.let { Json.decodeFromString(JsonObject.serializer(), it) },
                            e.spotId,
                        )
                    },
                    fuel_stops = fuel.map {
                        FuelStopIn(it.id, it.shiftId, it.showId, it.ts, it.lat, it.lon,
                            it.gallons, it.totalCents, it.odometer, it.note, it.photoId)
                    },
                    issues = issues.map {
                        IssueIn(it.id, it.jurisdictionId, it.shiftId, it.showId, it.ts,
                            it.lat, it.lon, it.kind, it.amountCents, it.signsLost,
                            it.note, it.photoId)
                    },
                    shortfalls = shortfalls.map {
                        ShortfallIn(it.id, it.jobId, it.shiftId, it.showId, it.ts,
                            it.lat, it.lon, it.count, it.reason, it.note, it.photoId)
                    },
                ))
                // Only ended shifts are marked synced. An open shift with a null endedAt stays
                // queued and is sent again each run until it has an end time.
                dao.markShiftsSynced(shifts.filter { it.endedAt != null }.map { it.id })
                dao.markPositionsSynced(positions.map { it.id })
                dao.markFuelStopsSynced(fuel.map { it.id })
                dao.markIssuesSynced(issues.map { it.id })
                dao.markShortfallsSynced(shortfalls.map { it.id })
                // Events are marked from the server's response list, not the local batch, so an
                // event the response leaves out stays unsynced and is resent.
                for (r in out.events) {
                    dao.markEventSynced(r.id, r.status, r.reason)
                    // A response id that does not match this batch is still marked, but it gets no
                    // spacing or refusal handling.
                    val e = events.firstOrNull { it.id == r.id } ?: continue
                    // placement accepted: remember the spacing radius the office returned
                    if (r.status == "accepted" && e.kind == "placed" && r.spacing_radius_ft != null)
                        dao.setSignSpacing(e.signId, r.spacing_radius_ft.toDouble())
                    // a rejected or errored report means the office refused it: drop a refused
                    // placement's local row, put a refused end-state change back to "placed",
                    // and log the refusal.
                    if (r.status == "rejected" || r.status == "error") {
                        if (e.kind == "placed") {
                            dao.deleteSign(e.signId)
                        } else if (e.kind == "picked_up" || e.kind == "deleted" || e.kind == "checked") {
                            // Any other refused kind leaves the local sign status as it is.
                            dao.setSignStatus(e.signId, "placed")
                        }
                        android.util.Log.w(TAG, "event ${r.id} ${r.status}: ${r.reason} ${r.detail}")
                        // speak the refusal, but rate-limit identical refusals — one spoken
                        // line per reason per 10 min, never per event.
                        if (e.kind == "placed" || e.kind == "picked_up") {
                            // Refusals without a reason share the "rejected" or "error" key, so
                            // they are rate-limited together.
                            val reasonKey = r.reason ?: r.status
                            val nowRefusal = System.currentTimeMillis()
                            val lastSaid = saidRefusal[reasonKey] ?: 0L
                            // A key never spoken reads as 0, so the first refusal is always
                            // spoken. If a reason was spoken at time t, the same reason at t+9 min
                            // stays silent and at t+10 min plus 1 ms speaks again.
                            if (nowRefusal - lastSaid > 10 * 60 * 1000L) {
                                saidRefusal[reasonKey] = nowRefusal
                                val what = if (e.kind == "placed") "placement" else "pickup"
                                us.zalnonix.promoters.net.Voice.say(
                                    applicationContext, app.api,
                                    "The office refused your last $what: ${r.detail.ifBlank { r.reason ?: "no reason given" }}. " +
                                        "Message the office if that's wrong.",
                                ) { }
                            }
                        }
                    }
                }
                // prune the synced position history older than 7 days so the local DB
                // doesn't grow without bound.
                dao.pruneSyncedPositions(java.time.Instant.now().minus(7, java.time.temporal.ChronoUnit.DAYS).toString())
            }
            // Photos upload one at a time. A failed upload throws, which leaves the photos already
            // handled marked uploaded and the rest pending.
            for (p in dao.pendingPhotos()) {
                val f = File(p.path)
                // a row whose file is already gone is marked uploaded instead of
                // failing the whole batch forever
                if (!f.exists()) {
                    dao.markPhotoUploaded(p.id)
                    continue
                }
                app.api.uploadPhoto(p.id, f, p.signId, p.eventId, p.kind, p.heading,
                    p.rel, p.seq, p.sweepId)
                dao.markPhotoUploaded(p.id)
            }
            // Positions, fuel stops or issues alone do not count as data activity for the config
            // refresh.
            val anyData = shifts.isNotEmpty() || events.isNotEmpty() || shortfalls.isNotEmpty()
            // config refreshes on data activity or every 5 min.
            val now = System.currentTimeMillis()
            // lastConfig starts at 0, so the first run in a process always fetches config. A
            // failed fetch is swallowed and does not set the stamp, so the next run tries again.
            if (anyData || now - lastConfig > 5 * 60 * 1000L) {
                runCatching { app.prefs.setConfig(app.api.config()) }
                    .onSuccess { lastConfig = System.currentTimeMillis() }
            }
            // These calls are not wrapped, so a failure here ends the run with a retry even after
            // the data above was sent.
            JurisdictionStore.refresh(app)
            FeedSync.sync(app)
            // pull the current show's sign fleet (throttled inside restoreShowSigns)
            restoreShowSigns(app, app.prefs.getCurrentShowId())
            app.prefs.setLastSync("ok · ${java.time.Instant.now()}")
            Result.success()
        } catch (e: ApiException) {
            // Success rather than retry means WorkManager stops rescheduling. The unsynced rows
            // stay queued, and the check at the top of doWork holds them until login.
            if (e.code == 401) {
                android.util.Log.w(TAG, "session expired; queue kept")
                app.prefs.setLastSync("signed out · ${java.time.Instant.now()}")
                Result.success()
            } else {
                android.util.Log.w(TAG, "sync failed: ${e.message}")
                app.prefs.setLastSync("failed HTTP ${e.code} · ${java.time.Instant.now()}")
                // Retry lets WorkManager reschedule the whole run; already-marked rows are not
                // sent again.
                Result.retry()
            }
        } catch (e: Exception) {
            android.util.Log.w(TAG, "sync failed: $e")
            app.prefs.setLastSync("failed ${e.javaClass.simpleName} · ${java.time.Instant.now()}")
            Result.retry()
        }
    }
    companion object {
        const val TAG = "SyncWorker"
        // throttle stamps for the config GET and the show-signs restore
        @Volatile private var lastConfig = 0L
        @Volatile private var lastRestore = 0L

        // Reconcile the local sign fleet of `showId` with the server's list in one
        // transaction; signs with unsynced local changes are passed along as pending.
        suspend fun restoreShowSigns(app: App, showId: Int, force: Boolean = false) {
            // A show id of zero or below is treated as no current show.
            if (showId <= 0) return
            if (!force && System.currentTimeMillis() - lastRestore < 5 * 60 * 1000L) return
            // The stamp is set before the fetch, so a failed fetch still throttles. For example,
            // after an attempt at t, a call at t+4 min is skipped and one after t+5 min runs,
            // unless force is true.
            lastRestore = System.currentTimeMillis()
            val dao = app.db.dao()
            // A fetch failure returns quietly, so it never fails doWork.
            val list = runCatching { app.api.showSigns(showId) }.getOrNull() ?: return
            // Sign ids with unsynced local changes are collected before the transaction and passed
            // to the DAO alongside the server's id set.
            val pending = dao.unsyncedSignIds().toSet()
            val fleet = list.map { it.id }.toSet()
            // The reconcile runs in one Room transaction, so either all of its writes are applied
            // or none are.
            app.db.withTransaction {
                dao.restoreShowSigns(list, pending, showId, fleet)
            }
        }
    }
}
