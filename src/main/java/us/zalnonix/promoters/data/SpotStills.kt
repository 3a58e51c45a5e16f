package us.zalnonix.promoters.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.net.ApiException
import java.io.File

/**
 * On-device cache of spot still images, kept as files in the app cache for
 * [DAYS] days. At most two stills are downloaded at once.
 */
object SpotStills {

    private const val TAG = "SpotStills"
    private const val DAYS = 7L

    // At most two downloads run at the same time.
    private val lanes = Semaphore(2)

    // Spots without imagery (404) are never retried.
    private val imageless = HashSet<Int>()
    // Spots whose still is currently being prefetched.
    private val inFlight = HashSet<Int>()

    private fun dir(app: App) = File(app.cacheDir, "sv").apply { mkdirs() }

    fun file(app: App, spotId: Int) = File(dir(app), "$spotId.jpg")

    fun has(app: App, spotId: Int): Boolean {
        val f = file(app, spotId)
        return f.exists() && f.length() > 2000 // smaller files count as missing
    }

    fun saved(app: App, spotId: Int): Bitmap? = file(app, spotId).let {
        if (has(app, spotId)) BitmapFactory.decodeFile(it.path) else null
    }

    /** Fetch + persist one still; download and write failures are only logged. */
    suspend fun fetch(app: App, spotId: Int): Unit = lanes.withPermit {
        // Checked again inside the permit because another caller may have saved it while this one
        // waited.
        if (has(app, spotId) || synchronized(imageless) { spotId in imageless }) return@withPermit
        runCatching { app.api.spotStill(spotId) }
            .onSuccess { bytes ->
                runCatching {
                    val f = file(app, spotId)
                    // The bytes go to a .tmp name first, so has() never sees a half-written still
                    // under the final name.
                    val tmp = File(f.path + ".tmp")
                    tmp.writeBytes(bytes)
                    tmp.renameTo(f)
                }
            }
            .onFailure {
                // Only a 404 marks the spot as imageless. Other failures stay retryable, and the
                // set is lost when the process ends.
                if (it is ApiException && it.code == 404) synchronized(imageless) { imageless.add(spotId) }
                Log.w(TAG, "still $spotId: ${it.message}")
            }
    }

    /**
     * Download the stills of the given spots in order, skipping ones that are
     * already cached, known to be missing, or being fetched already.
     */
    suspend fun prefetch(app: App, spotIds: List<Int>) = withContext(Dispatchers.IO) {
        spotIds.forEach { id ->
            if (id > 0 && !has(app, id) && synchronized(imageless) { id !in imageless }) {
                // Set.add returns false when the id is already in flight, so a concurrent prefetch
                // skips it instead of downloading it twice. The finally block frees it even if
                // fetch throws or is cancelled.
                if (synchronized(inFlight) { inFlight.add(id) }) {
                    try {
                        fetch(app, id)
                    } finally {
                        synchronized(inFlight) { inFlight.remove(id) }
                    }
                }
            }
        }
    }

    /** Drop anything past its TTL. */
    fun prune(app: App) {
        // 7 days = 604,800,000 ms.
        val cutoff = System.currentTimeMillis() - DAYS * 24 * 60 * 60 * 1000
        dir(app).listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
    }
}
