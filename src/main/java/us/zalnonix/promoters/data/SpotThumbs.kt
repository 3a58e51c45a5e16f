package us.zalnonix.promoters.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App

/**
 * Small, persistent thumbnail cache keyed by spot id.
 * Bounded concurrency for network fetches; 14-day prune.
 */
object SpotThumbs {

    const val AHEAD = 12

    private const val TAG = "SpotThumbs"
    private const val DAYS = 14L
    private val lanes = Semaphore(2)            // at most two fetches at a time
    internal val inFlight = HashSet<Int>()      // ids currently being prefetched

    private fun dir(app: App): File = File(app.cacheDir, "spots").apply { mkdirs() }

    fun file(app: App, spotId: Int): File = File(dir(app), "$spotId.png")

    /** Decoded bitmap from disk, fetched if missing or undecodable; null if that fails. */
    suspend fun get(app: App, spotId: Int): Bitmap? = withContext(Dispatchers.IO) {
        val f = file(app, spotId)
        // An empty or undecodable file falls through to a fresh fetch.
        if (f.exists() && f.length() > 0) BitmapFactory.decodeFile(f.path)?.let { return@withContext it } ?: f.delete()
        fetch(app, spotId)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }

    /** Fetch + persist; returns raw bytes, or null if the fetch failed. */
    private suspend fun fetch(app: App, spotId: Int): ByteArray? = lanes.withPermit {
        val f = file(app, spotId)
        // Checked again under the permit, because another fetch may have written this file while
        // this call waited for a lane.
        if (f.exists() && f.length() > 0) return@withPermit f.readBytes()
        val bytes = try { app.api.spotThumb(spotId) }
        catch (t: Throwable) { Log.w(TAG, "thumb $spotId: ${t.message}"); return@withPermit null }
        // Bytes go to a .tmp file and are renamed into place, so the length check never sees a
        // half-written thumbnail.
        runCatching { File(f.path + ".tmp").apply { writeBytes(bytes) }.renameTo(f) } // disk write is best-effort; the bytes are still returned
        bytes
    }

    /** Warm the cache for ids not already on disk (best-effort, bounded). */
    suspend fun prefetch(app: App, spotIds: List<Int>) {
        withContext(Dispatchers.IO) {
            // Non-positive ids are skipped.
            spotIds.asSequence().filter { it > 0 && !file(app, it).let { f -> f.exists() && f.length() > 0 } }
                .forEach { id ->   // never fire a duplicate in-flight request per spot id.
                    if (synchronized(inFlight) { inFlight.add(id) }) {   // atomic check-and-add: concurrent callers agree who fetches.
                        try { fetch(app, id) }
                        finally { synchronized(inFlight) { inFlight.remove(id) } }
                    }
                }
        }
    }

    fun prune(app: App) {
        // DAYS is a Long, so the product is computed in Long: 14 * 86,400,000 = 1,209,600,000 ms.
        // Age counts from the last write, since reads never touch the file.
        val cut = System.currentTimeMillis() - DAYS * 24 * 60 * 60 * 1000
        dir(app).listFiles()?.filter { it.lastModified() < cut }?.forEach { it.delete() }
    }
}
