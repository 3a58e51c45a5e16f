package us.zalnonix.promoters.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import us.zalnonix.promoters.net.SignListOut
import kotlinx.coroutines.flow.Flow

@Dao
interface AppDao {
    // shifts
    @Query("SELECT * FROM shifts WHERE id = :id") suspend fun shift(id: String): ShiftRow?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertShift(s: ShiftRow)
    /**
     * Only rows still pending are returned; markShiftsSynced then flags just the ids it is given,
     * so a shift written after this read stays pending for the next pass.
     */
    @Query("SELECT * FROM shifts WHERE synced = 0") suspend fun unsyncedShifts(): List<ShiftRow>
    /**
     * With an empty id list, nothing is updated.
     */
    @Query("UPDATE shifts SET synced = 1 WHERE id IN (:ids)") suspend fun markShiftsSynced(ids: List<String>)

    // signs
    @Query("SELECT * FROM signs WHERE showId = :showId ORDER BY placedAt") fun signsForShow(showId: Int): Flow<List<SignRow>>
    // Every sign on a show, deleted or not.
    @Query("SELECT * FROM signs WHERE showId = :showId") fun signsAllForShow(showId: Int): Flow<List<SignRow>>
    // Non-deleted signs on a show, as a one-shot snapshot.
    @Query("SELECT * FROM signs WHERE showId = :showId AND status != 'deleted' ORDER BY placedAt") suspend fun mySignsNow(showId: Int): List<SignRow>
    // Non-deleted signs on a show.
    @Query("SELECT * FROM signs WHERE showId = :showId AND status != 'deleted' ORDER BY placedAt") fun mySigns(showId: Int): Flow<List<SignRow>>
    /**
     * Includes soft-deleted signs, unlike mySigns and signTotal.
     */
    @Query("SELECT id FROM signs WHERE showId = :showId") suspend fun signIdsForShow(showId: Int): List<String>
    // Count of non-deleted signs on a show.
    @Query("SELECT COUNT(*) FROM signs WHERE showId = :showId AND status != 'deleted'") fun signTotal(showId: Int): Flow<Int>
    @Query("UPDATE signs SET status = :status WHERE id = :id") suspend fun setSignStatus(id: String, status: String)
    @Query("UPDATE signs SET spacingFt = :ft WHERE id = :id") suspend fun setSignSpacing(id: String, ft: Double)
    @Query("SELECT * FROM signs WHERE id = :id") suspend fun sign(id: String): SignRow?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertSign(s: SignRow)
    /**
     * Removes the row outright, so the sign also disappears from signsAllForShow; the mySigns
     * queries only hide rows whose status is "deleted".
     */
    @Query("DELETE FROM signs WHERE id = :id") suspend fun deleteSign(id: String)
    // Signs with changes not yet synced: any of their events still queued.
    @Query("SELECT DISTINCT signId FROM sign_events WHERE synced = 0") suspend fun unsyncedSignIds(): List<String>

    // Inserts or updates in place; REPLACE would delete the row first and cascade to its events.
    @Upsert suspend fun restoreSign(s: SignRow)
    @Query("DELETE FROM signs WHERE showId = :showId AND id NOT IN (:keep)") suspend fun deleteShowSignsExcept(showId: Int, keep: List<String>)

    /**
     * Reconciles a show's local signs with the server's list: signs with unsynced local changes
     * ([pending]) are left alone, the rest take the server's state (keeping the local spotId), and
     * local signs in neither [fleet] (the server's ids) nor [pending] are removed. Run inside a
     * transaction.
     */
    suspend fun restoreShowSigns(list: List<SignListOut>, pending: Set<String>, showId: Int, fleet: Set<String>) {
        for (s in list) {
            if (s.id in pending) continue
            restoreSign(SignRow(
                id = s.id, showId = showId, signType = s.type, placedAt = s.placed_at, lat = s.lat, lon = s.lon,
                note = s.note, status = s.status, spacingFt = s.spacing_radius_ft?.toDouble(), mine = s.mine,
                spotId = sign(s.id)?.spotId, manual = s.manual,
            ))
        }
        deleteShowSignsExcept(showId, (fleet + pending).toList())
    }
    // sign-events
    @Insert suspend fun insertEvent(e: SignEventRow)
    @Query("SELECT * FROM sign_events WHERE shiftId = :shiftId") suspend fun eventsForShift(shiftId: String): List<SignEventRow>
    @Query("SELECT signId FROM sign_events WHERE shiftId = :shiftId") fun shiftPlacements(shiftId: String): Flow<List<String>>
    /**
     * Oldest first, so events are handed out in the order they happened.
     */
    @Query("SELECT * FROM sign_events WHERE synced = 0 ORDER BY ts") suspend fun unsyncedEvents(): List<SignEventRow>
    @Query("SELECT COUNT(*) FROM sign_events WHERE synced = 0") fun unsyncedEventCount(): Flow<Int>
    /**
     * Besides the synced flag, this also stores the status returned for the event; a null reason
     * clears any earlier serverReason.
     */
    @Query("UPDATE sign_events SET synced = 1, serverStatus = :status, serverReason = :reason WHERE id = :id")
    suspend fun markEventSynced(id: String, status: String, reason: String?)

    // Drops a queued, not yet synced pickup of a sign. Returns the number of rows
    // removed, 0 once the pickup has already synced.
    @Query("DELETE FROM sign_events WHERE signId = :signId AND kind = 'picked_up' AND synced = 0")
    suspend fun deletePendingPickup(signId: String): Int

    // positions
    @Insert suspend fun insertPosition(p: PositionRow)
    @Query("SELECT * FROM positions WHERE synced = 0 ORDER BY ts") suspend fun unsyncedPositions(): List<PositionRow>
    @Query("UPDATE positions SET synced = 1 WHERE id IN (:ids)") suspend fun markPositionsSynced(ids: List<String>)
    @Query("SELECT * FROM positions WHERE shiftId = :shiftId ORDER BY ts") suspend fun positionsForShift(shiftId: String): List<PositionRow>
    @Query("SELECT COUNT(*) FROM positions WHERE synced = 0") fun unsyncedPositionCount(): Flow<Int>
    // Drop already-uploaded position rows older than a cutoff.
    @Query("DELETE FROM positions WHERE synced = 1 AND ts < :before") suspend fun pruneSyncedPositions(before: String)

    // fuel stops
    @Insert suspend fun insertFuelStop(f: FuelStopRow)
    @Query("SELECT * FROM fuel_stops WHERE synced = 0") suspend fun unsyncedFuelStops(): List<FuelStopRow>
    @Query("UPDATE fuel_stops SET synced = 1 WHERE id IN (:ids)") suspend fun markFuelStopsSynced(ids: List<String>)
    @Query("SELECT COUNT(*) FROM fuel_stops WHERE synced = 0") fun unsyncedFuelCount(): Flow<Int>
    // Fuel stops of one shift, newest first.
    @Query("SELECT * FROM fuel_stops WHERE shiftId = :shiftId ORDER BY ts DESC") suspend fun fuelStopsForShift(shiftId: String): List<FuelStopRow>

    // jurisdiction issues
    @Insert suspend fun insertIssue(i: IssueRow)
    @Query("SELECT * FROM jurisdiction_issues WHERE synced = 0") suspend fun unsyncedIssues(): List<IssueRow>
    @Query("SELECT * FROM jurisdiction_issues WHERE jurisdictionId = :jid ORDER BY ts DESC") suspend fun issuesFor(jid: String): List<IssueRow>
    @Query("UPDATE jurisdiction_issues SET synced = 1 WHERE id IN (:ids)") suspend fun markIssuesSynced(ids: List<String>)
    // Latest odometer ever reported.
    @Query("SELECT odometer FROM fuel_stops WHERE odometer IS NOT NULL ORDER BY ts DESC LIMIT 1") suspend fun lastOdometer(): Int?

    @Insert suspend fun insertPhoto(p: PhotoRow)
    @Query("SELECT * FROM photos WHERE synced = 0") suspend fun pendingPhotos(): List<PhotoRow>
    /**
     * Photos are flagged one id at a time, unlike the batch mark methods.
     */
    @Query("UPDATE photos SET synced = 1 WHERE id = :id") suspend fun markPhotoUploaded(id: String)
    // shortfalls
    @Insert suspend fun insertShortfall(x: ShortfallRow)
    @Query("SELECT * FROM shortfalls WHERE synced = 0") suspend fun unsyncedShortfalls(): List<ShortfallRow>
    @Query("UPDATE shortfalls SET synced = 1 WHERE id IN (:ids)") suspend fun markShortfallsSynced(ids: List<String>)

    // feed
    @Query("SELECT * FROM feed WHERE pending = 0 ORDER BY ts") fun feed(): Flow<List<FeedRow>>
    // One conversation; thread 0 is the team chat.
    @Query("SELECT * FROM feed WHERE pending = 0 AND threadId = :threadId ORDER BY ts") fun feedFor(threadId: Int): Flow<List<FeedRow>>
    // Unseen count per thread, in one query rather than one per thread.
    @Query("SELECT threadId, COUNT(*) AS n FROM feed WHERE pending = 0 AND seen = 0 AND mine = 0 GROUP BY threadId") fun unseenByThread(): Flow<List<ThreadUnseen>>
    /**
     * REPLACE overwrites the whole row, including seen and pending, with the values passed in.
     * Re-inserting a known id with seen = false makes it unread again.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertFeed(f: FeedRow): Long
    // Marks the team chat read; markThreadSeen does the same for one thread.
    @Query("UPDATE feed SET seen = 1 WHERE pending = 0 AND seen = 0 AND threadId = 0") suspend fun markFeedSeen()
    /**
     * markThreadSeen(0) does the same as markFeedSeen.
     */
    @Query("UPDATE feed SET seen = 1 WHERE pending = 0 AND seen = 0 AND threadId = :threadId") suspend fun markThreadSeen(threadId: Int)
    /**
     * Clearing pending makes the post visible to feed, feedFor and the MAX(ts) lookups.
     */
    @Query("UPDATE feed SET pending = 0 WHERE id = :id") suspend fun markFeedPosted(id: String)
    /**
     * ts is a TEXT column, so this ordering and the MAX(ts) queries compare it as text. All
     * timestamps need one format that sorts the same way as time does.
     */
    @Query("SELECT * FROM feed WHERE pending = 1 ORDER BY ts") suspend fun pendingFeed(): List<FeedRow>
    // badge counter: unseen posts from others
    @Query("SELECT COUNT(*) FROM feed WHERE pending = 0 AND seen = 0 AND mine = 0") fun unseenFeed(): Flow<Int>
    // the newest item we know of
    @Query("SELECT MAX(ts) FROM feed WHERE pending = 0") suspend fun lastFeedTs(): String?
    // Newest server item in one thread.
    @Query("SELECT MAX(ts) FROM feed WHERE pending = 0 AND threadId = :threadId") suspend fun lastThreadTs(threadId: Int): String?
    // Newest message *I* sent in a thread.
    @Query("SELECT MAX(ts) FROM feed WHERE pending = 0 AND mine = 1 AND threadId = :threadId") suspend fun lastMineTs(threadId: Int): String?
}
