package us.zalnonix.promoters.sync

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.data.FeedRow

/**
 * The team feed and chat threads: posts go out at once (a post the server can't take stays a
 * pending row for the next sync), and the server's items are pulled into the local feed table.
 */
object FeedSync {
    private const val TAG = "FeedSync"
    // the server's format (three fraction digits, UTC): feed ts are compared as text
    private val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    // One push/pull at a time: every stored item is then no newer than the cursor a pull starts
    // from, so a pull never stores an item again and makes it unread.
    private val lock = Mutex()

    /**
     * Posts to a thread (0 = the team chat), with the stop rank [stop] and the spot id [spotId] when
     * given.
     * Throws when the server can't be reached or refuses; the row then stays pending.
     */
    suspend fun post(
        app: App, kind: String, text: String, lat: Double? = null, lon: Double? = null, threadId: Int = 0,
        stop: Int? = null, spotId: Int? = null,
    ) = withContext(Dispatchers.IO) {
        val p = app.prefs
        val row = FeedRow(
            UUID.randomUUID().toString(), p.currentShowId.takeIf { it > 0 }, p.promoterId, p.promoterName, kind, text,
            iso.format(Instant.now()), mine = true, pending = true, seen = true, lat = lat, lon = lon,
            threadId = threadId, stopRank = stop, spotId = spotId,
        )
        app.db.dao().insertFeed(row)
        lock.withLock {
            val since = app.db.dao().lastFeedTs()
            send(app, row)
            // what others wrote before this post is older than it: fetch it now or never
            runCatching { pull(app, since) }
        }
        Unit
    }

    /** Sends the pending posts and pulls what is new; the count of new items from others. Never throws. */
    suspend fun sync(app: App): Int = withContext(Dispatchers.IO) {
        lock.withLock {
            try {
                val since = app.db.dao().lastFeedTs()
                for (r in app.db.dao().pendingFeed()) send(app, r)
                pull(app, since)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                android.util.Log.w(TAG, "feed sync failed: $e")
                0
            }
        }
    }

    /** The crew's thread: the team chat. */
    suspend fun crewThread(app: App): Int = 0

    private suspend fun send(app: App, r: FeedRow) {
        val out = app.api.postFeed(r.id, r.kind, r.text, r.lat, r.lon, r.threadId, r.stopRank, r.spotId, r.showId)
        // kept under the server's time, so lastFeedTs is a server time
        app.db.dao().insertFeed(r.copy(ts = out.ts, show = out.show, pending = false))
    }

    // Stores the items newer than [since] (all when null); mine are already seen.
    private suspend fun pull(app: App, since: String?): Int {
        val me = app.prefs.promoterId
        val show = app.prefs.currentShowId
        val items = app.api.feed(since)
        for (f in items) {
            val mine = f.promoter_id == me
            app.db.dao().insertFeed(FeedRow(
                f.id, f.show_id, f.promoter_id, f.author, f.kind, f.text, f.ts, mine, pending = false, seen = mine,
                show = f.show, sameShow = f.show_id == null || f.show_id == show, photoId = f.photo_id,
                lat = f.lat, lon = f.lon, threadId = f.thread_id, stopRank = f.stop_rank, spotId = f.spot_id,
            ))
        }
        return items.count { it.promoter_id != me }
    }
}
