package us.zalnonix.promoters.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App

/**
 * The per-job location map pictures, kept in memory and on disk and
 * revalidated against the server with an ETag. When the server can't be
 * reached, the kept picture is shown.
 */
object JobMaps {
    private const val TAG = "JobMaps"

    /** Decoded pictures by key. */
    private val mem = LruCache<String, Bitmap>(12)

    private fun dir(app: App) = File(app.cacheDir, "jobmaps").also { it.mkdirs() }

    /**
     * The job's map at [w]×[h]. Returns the kept picture (memory or disk)
     * unless the server sends a new one; a new picture replaces the kept one
     * and, when a kept picture existed, is also delivered through [onUpdate].
     */
    suspend fun get(
        jobId: Int,
        w: Int,
        h: Int? = null,
        onUpdate: ((Bitmap) -> Unit)? = null,
    ): Bitmap? = withContext(Dispatchers.IO) {
        val app = App.instance
        // A missing height is keyed as 0: job 7 at width 300 gives job_7_300x0.
        val key = "job_${jobId}_${w}x${h ?: 0}"
        val f = File(dir(app), "$key.png")
        val tagF = File(dir(app), "$key.etag")
        var have: Bitmap? = mem[key]
        if (have == null) {
            have = runCatching { if (f.exists()) BitmapFactory.decodeFile(f.path) else null }.getOrNull()
            have?.let { mem.put(key, it) }
        }
        // The etag is sent only when a kept picture decoded, so an unchanged reply always has a
        // picture to fall back on; a leftover etag beside an unreadable file is ignored.
        val etag = if (have != null && tagF.exists()) tagF.readText() else null
        val r = runCatching { app.api.jobMap(jobId, w, h, etag) }.getOrNull()
        // Any other status, or a 200 whose bytes don't decode, keeps the kept picture and leaves
        // the files untouched.
        when {
            r?.code == 200 && r.bytes != null -> {
                val bmp = runCatching { BitmapFactory.decodeByteArray(r.bytes, 0, r.bytes.size) }.getOrNull()
                if (bmp != null) {
                    // Persist the picture and its etag; write failures are ignored.
                    runCatching { f.writeBytes(r.bytes); tagF.writeText(r.etag ?: "") }
                    mem.put(key, bmp)
                    // A kept picture was already returned elsewhere: hand over the replacement.
                    if (have != null) onUpdate?.invoke(bmp)
                    have = bmp
                }
            }
            r == null -> Log.i(TAG, "no server; showing the kept picture for job $jobId")
        }
        have
    }
}
