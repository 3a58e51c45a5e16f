/*
 * Runs SyncWorker.doWork directly against StubServer and checks what the worker sends and how it
 * marks the local queue. signIn puts the seeded contractor's tokens and ids into prefs. placed
 * writes a sign and its queued placed event to the database. runWorker builds WorkerParameters by
 * hand so the worker runs without WorkManager. Each test fills the queue, runs the worker once,
 * then reads both the database and the server.
 */
package us.zalnonix.promoters.sync

import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import us.zalnonix.promoters.App
import us.zalnonix.promoters.StubServer
import us.zalnonix.promoters.data.JurisdictionStore
import us.zalnonix.promoters.data.PositionRow
import us.zalnonix.promoters.data.ShiftRow
import us.zalnonix.promoters.data.SignEventRow
import us.zalnonix.promoters.data.SignRow

/** The seed's approved contractor signed in as LoginActivity does it. */
internal fun signIn(app: App) {
    // The device and session tokens returned here are what the worker later sends, so prefs must
    // hold them before runWorker.
    val out = app.api.contractorLogin("5555550100", "contract-pass-1", "Robolectric")
    app.prefs.deviceKind = "phone"; app.prefs.deviceToken = out.device_token
    app.prefs.sessionToken = out.session_token; app.prefs.promoterId = out.promoter.id
    app.prefs.promoterName = out.promoter.name
}

/** SyncWorker against the office stand-in: what it sends and how it marks the queue from the answer. */
@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val app = App.instance
    private val dao = app.db.dao()

    /**
     * doWork is a suspend function, so it runs inside runBlocking; the progress and foreground
     * updaters return futures that are never completed.
     */
    private fun runWorker(): ListenableWorker.Result = runBlocking {
        val exec = Executors.newSingleThreadExecutor()
        SyncWorker(app, WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, exec,
            WorkManagerTaskExecutor(exec), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> SettableFuture.create() }, ForegroundUpdater { _, _, _ -> SettableFuture.create() },
        )).doWork()
    }

    /**
     * Both rows share one timestamp and position; the event is left unsynced, so it shows up in
     * unsyncedEvents until a sync marks it.
     */
    private suspend fun placed(id: String, lat: Double, lon: Double) {
        val now = Instant.now().toString()
        dao.upsertSign(SignRow(id, 1, "yard", now, lat, lon))
        dao.insertEvent(SignEventRow("ev-$id", id, "placed", "shift-1", now, lat, lon, 5f, now, false, showId = 1, signType = "yard"))
    }

    @Test fun sendsTheQueueAndMarksEachEventFromTheAnswer() = StubServer().use {
        signIn(app)
        runBlocking {
            // The shift has a start and no end.
            dao.upsertShift(ShiftRow("shift-1", 1, Instant.now().toString()))
            dao.insertPosition(PositionRow("pos-1", "shift-1", Instant.now().toString(), 40.26, -76.88, 5f, 0f, 0f, false))
            // The two signs are 0.0002° of latitude apart, closer than the show's spacing, so the
            // server accepts a and refuses b.
            placed("a", 40.2600, -76.8800)
            placed("b", 40.2602, -76.8800)   // 73 ft from a; the show keeps signs 200 ft apart
        }
        // The worker reports success even though one event was refused.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        runBlocking {
            // The accepted sign gets the office's spacing radius written back.
            assertNotNull(dao.sign("a")!!.spacingFt)                   // accepted, with the office's radius
            assertEquals("accepted", dao.eventsForShift("shift-1").single().serverStatus)
            // A refused placement removes its sign from the local table.
            assertNull(dao.sign("b"))                                   // refused too_close: gone locally
            assertTrue(dao.unsyncedEvents().isEmpty() && dao.unsyncedPositions().isEmpty())
            assertEquals(1, dao.unsyncedShifts().size)                  // still open: sent again
        }
        // Only a reached the server's sign list for show 1.
        assertEquals(listOf("a"), app.api.showSigns(1).map { it.id })
        assertTrue(app.prefs.lastSync.startsWith("ok · "))
        // the boundaries and directory came along: Harrisburg's record wins over Cumberland County's
        assertEquals("friendly", JurisdictionStore.statusAt(40.26, -76.90).second)
    }

    @Test fun signedOutKeepsTheQueueAndDoesNotRetry() = StubServer().use {
        // The server does not accept this session token.
        app.prefs.deviceKind = "phone"; app.prefs.sessionToken = "expired"
        runBlocking { placed("c", 40.27, -76.87) }
        // Success rather than retry, so WorkManager does not keep repeating a run that needs a
        // fresh sign-in; the event stays queued for the next run.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        runBlocking { assertEquals(listOf("ev-c"), dao.unsyncedEvents().map { it.id }) }
        assertTrue(app.prefs.lastSync.startsWith("signed out"))
    }
}
