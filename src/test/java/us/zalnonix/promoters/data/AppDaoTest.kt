/*
 * Checks the DAO's local queues and its merge of a show's signs against a server list, on the
 * database App builds under Robolectric. The first test sets up one sign with an unsynced event,
 * one whose event is marked synced and one the server no longer lists, then restores from a server
 * list. The second test walks events, sign status, positions and photos through insert, mark and
 * query, checking that each queue empties once its rows are marked.
 */
package us.zalnonix.promoters.data

import androidx.room.withTransaction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import us.zalnonix.promoters.App
import us.zalnonix.promoters.net.SignListOut

/** The app's own database (App builds it from the manifest), as SyncWorker and the sheets use it. */
@RunWith(RobolectricTestRunner::class)
class AppDaoTest {
    private val app = App.instance
    private val dao = app.db.dao()

    /**
     * Every sign gets the 7 that restoreShowSigns and mySignsNow are later given, and status
     * "placed" unless told otherwise.
     */
    private fun sign(id: String, status: String = "placed", spotId: Int? = null) =
        SignRow(id, 7, "yard", "2026-12-16T08:00:00.000Z", 40.0, -75.0, status = status, spotId = spotId)

    /**
     * The id becomes the seconds digit of the timestamp, so event "1" is at 08:00:01 and "2" at
     * 08:00:02; this only works for one-character ids.
     */
    private fun event(id: String, signId: String, kind: String = "placed") =
        SignEventRow(id, signId, kind, "shift-1", "2026-12-16T08:00:0$id.000Z", 40.0, -75.0, 5f, "2026-12-16T08:00:00Z", false)

    @Test
    fun restoringShowSignsKeepsPendingOnesAndDropsGoneOnes() = runBlocking {
        dao.upsertSign(sign("pending"))
        dao.insertEvent(event("1", "pending", "picked_up"))          // a local change not yet synced
        dao.upsertSign(sign("synced", spotId = 42))
        dao.insertEvent(event("2", "synced"))
        dao.markEventSynced("2", "accepted", null)
        dao.upsertSign(sign("gone"))
        val server = listOf(
            SignListOut("pending", "yard", "placed", 40.0, -75.0, "2026-12-16T08:00:00.000Z"),
            SignListOut("synced", "yard", "recovered", 40.0, -75.0, "2026-12-16T08:00:00.000Z", spacing_radius_ft = 300),
            SignListOut("new", "banner", "placed", 41.0, -75.0, "2026-12-16T09:00:00.000Z"),
        )
        // "synced" drops out once its only event is marked, and "gone" never had an event, so only
        // "pending" is left.
        val pending = dao.unsyncedSignIds().toSet()
        assertEquals(setOf("pending"), pending)
        // The last argument lists every id the server holds; a local sign outside it ("gone") is
        // deleted.
        app.db.withTransaction { dao.restoreShowSigns(server, pending, 7, server.map { it.id }.toSet()) }

        assertEquals("placed", dao.sign("pending")!!.status)         // the server's list doesn't overwrite it
        val synced = dao.sign("synced")!!
        assertEquals("recovered", synced.status)
        // The server's spacing_radius_ft of 300 arrives as spacingFt 300.0.
        assertEquals(300.0, synced.spacingFt!!, 0.0)
        assertEquals(42, synced.spotId)                               // kept: the server doesn't carry it
        // Only one event for "synced" may remain after the restore.
        assertEquals(1, dao.eventsForShift("shift-1").count { it.signId == "synced" })   // updated in place
        assertEquals("banner", dao.sign("new")!!.signType)
        assertNull(dao.sign("gone"))
    }

    @Test
    fun queuesHandOutUnsyncedRowsUntilMarked() = runBlocking {
        dao.upsertSign(sign("s"))
        dao.insertEvent(event("2", "s"))
        dao.insertEvent(event("1", "s", "checked"))
        // "2" was inserted first, yet "1" comes out first because of its earlier timestamp.
        assertEquals(listOf("1", "2"), dao.unsyncedEvents().map { it.id })   // oldest first
        dao.markEventSynced("1", "rejected", "too_close")
        val marked = dao.eventsForShift("shift-1").first { it.id == "1" }
        assertEquals("rejected" to "too_close", marked.serverStatus to marked.serverReason)
        assertEquals(listOf("2"), dao.unsyncedEvents().map { it.id })

        dao.setSignStatus("s", "deleted")
        assertEquals(emptyList<SignRow>(), dao.mySignsNow(7))

        dao.insertPosition(PositionRow("p1", "shift-1", "2026-12-01T00:00:00.000Z", 40.0, -75.0, 5f, 0f, 0f, false))
        dao.insertPosition(PositionRow("p2", "shift-1", "2026-12-16T00:00:00.000Z", 40.0, -75.0, 5f, 0f, 0f, false))
        dao.markPositionsSynced(listOf("p1", "p2"))
        assertEquals(emptyList<PositionRow>(), dao.unsyncedPositions())
        // Both positions were marked synced, so the cutoff alone decides: p1 (Dec 1) is older and
        // goes, p2 (Dec 16) stays.
        dao.pruneSyncedPositions("2026-12-09T00:00:00.000Z")
        assertEquals(listOf("p2"), dao.positionsForShift("shift-1").map { it.id })

        dao.insertPhoto(PhotoRow("ph", "s", "2", "/x.jpg"))
        dao.markPhotoUploaded("ph")
        assertEquals(emptyList<PhotoRow>(), dao.pendingPhotos())
    }
}
