package us.zalnonix.promoters.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import us.zalnonix.promoters.location.LocationService

/**
 * Photo capture helpers: staging the target file, launching the camera, and local checks on
 * the resulting photo (brightness, yellow sign presence, EXIF stamping). Nothing here uses the
 * network.
 */
object PhotoCapture {

    data class Pending(val id: String, val file: File, val uri: Uri)

    /**
     * Create the target file + FileProvider uri. No permission needed to stage it. A random [id]
     * means a new capture never overwrites an earlier file; a kept id stages the same file again.
     */
    fun prepare(ctx: Context, id: String = UUID.randomUUID().toString()): Pending {
        val dir = File(ctx.filesDir, "photos").apply { mkdirs() }
        val file = File(dir, "$id.jpg")
        /**
         * getUriForFile throws if this authority or the photos directory isn't configured for the
         * FileProvider.
         */
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
        return Pending(id, file, uri)
    }

    /**
     * Launch the system camera. If the camera permission is not held, shows a hint, requests
     * the permission (when [ctx] is an Activity) and returns false. A SecurityException on
     * launch is reported with a hint as well.
     * Returns whether the camera was launched.
     */
    fun open(launcher: ActivityResultLauncher<Uri>, p: Pending, ctx: Context): Boolean {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(ctx, "Allow the camera first: Settings → Apps → BK Promoters → Permissions → Camera.", Toast.LENGTH_LONG).show()
            (ctx as? Activity)?.let { ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.CAMERA), 7101) }
            // The permission answer arrives later, so the caller must call open again once it is
            // granted.
            return false
        }
        // true only means the camera was started. The photo arrives through the launcher's result.
        return try { launcher.launch(p.uri); true }
        catch (e: SecurityException) {
            Toast.makeText(ctx, "The camera is blocked for this app — allow it in Settings → Apps → BK Promoters.", Toast.LENGTH_LONG).show()
            false
        }
    }

    /** Result of a bounded, LOCAL feature check. Nothing here touches the network or UI. */
    data class SignCheck(val found: Boolean, val reason: String, val yellowPct: Double, val blobPct: Double)

    /**
     * On-device sign detection without an ML dependency. Loads a downsampled copy of the
     * photo, finds the largest connected region of saturated-YELLOW grid cells, and requires it
     * at a workable size: not so small that it is missing or too far away, not so large that
     * the surroundings are out of frame. If the photo can't be decoded or the check fails, the
     * result is "found" so the capture is never blocked by an error.
     */
    fun signCheck(f: File): SignCheck {
        val failOpen = SignCheck(true, "check failed — not checked", 0.0, 0.0)  // never block on error
        return runCatching {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.absolutePath, opts)
            // Target about 240px on the long side. For a 4000x3000 photo this gives 16, which
            // BitmapFactory rounds down to a power of two (8), so the decode is about 500x375.
            val sample = max(1, max(opts.outWidth, opts.outHeight) / 240)   // ~240px working size
            val bmp = BitmapFactory.decodeFile(f.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = sample }) ?: return@runCatching SignCheck(true, "unreadable — not checked", 0.0, 0.0)
            val w = bmp.width; val h = bmp.height
            val px = IntArray(w * h); bmp.getPixels(px, 0, w, 0, 0, w, h); bmp.recycle()
            val hsv = FloatArray(3)
            // Coarse grid of 24 columns: yellow and total pixel counts per cell.
            val cols = 24; val rows = max(1, h * cols / w)
            val yellowCells = IntArray(cols * rows); val totalCells = IntArray(cols * rows)
            var yellow = 0
            for (y in 0 until h) for (x in 0 until w) {
                val c = px[y * w + x]
                // Alpha is ignored. RGBToHSV gives hue in degrees 0–360 and saturation and value
                // in 0–1.
                Color.RGBToHSV((c shr 16) and 0xff, (c shr 8) and 0xff, c and 0xff, hsv)
                val gi = min(rows - 1, y * rows / h) * cols + min(cols - 1, x * cols / w)
                totalCells[gi]++
                // Saturated yellow/gold: 38–68° hue plus strong saturation/value.
                if (hsv[0] in 38f..68f && hsv[1] >= 0.40f && hsv[2] >= 0.35f) {
                    yellowCells[gi]++
                    yellow++
                }
            }
            // Size (in cells) of the largest 4-connected region of cells that are at least a quarter yellow.
            val biggest = run {
                val cellTotal = totalCells.size
                // Cells that got no pixels, such as when the image is narrower than 24px, are
                // never dense. This also avoids treating 0 >= 0 as a quarter yellow.
                val dense = BooleanArray(cellTotal) { totalCells[it] > 0 && yellowCells[it] * 4 >= totalCells[it] }
                var best = 0
                val seen = BooleanArray(cellTotal)
                for (start in dense.indices) {
                    if (!dense[start] || seen[start]) continue
                    var size = 0
                    val q = ArrayDeque<Int>(); q.add(start); seen[start] = true
                    while (q.isNotEmpty()) {
                        // Taking from the end makes this a depth-first walk. The order does not
                        // affect the count, because cells are marked seen when queued, so each is
                        // counted once.
                        val i = q.removeLast(); size++
                        val cx = i % cols; val cy = i / cols
                        for ((dx, dy) in listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)) {
                            val nx = cx + dx; val ny = cy + dy
                            if (nx in 0 until cols && ny in 0 until rows) { val j = ny * cols + nx
                                if (dense[j] && !seen[j]) { seen[j] = true; q.add(j) } }
                        }
                    }
                    best = max(best, size)
                }
                best
            }
            val yellowPct = yellow * 100.0 / px.size
            // This is the share of grid cells, not pixels. With 24x18 = 432 cells, more than 55%
            // means a region of over about 237 cells.
            val blobPct = biggest * 100.0 / (cols * rows)
            when {
                biggest == 0 -> SignCheck(false, "no yellow sign in the frame", yellowPct, blobPct)
                // A region of a single cell is treated as too small.
                biggest < 2 -> SignCheck(false, "the sign is too small or too far away — get closer", yellowPct, blobPct)
                blobPct > 55.0 ->
                    SignCheck(false, "too close — step back so the surroundings show", yellowPct, blobPct)
                else ->
                    SignCheck(true, "sign seen", yellowPct, blobPct)
            }
        }.getOrElse { failOpen }
    }

    /**
     * Fill in EXIF proof the camera app didn't write: GPS location (from the app's latest fix,
     * with accuracy and mock flag noted in UserComment) when the photo has none, and the UTC
     * capture time when DateTimeOriginal is missing. Writes the compass heading as the GPS
     * image direction when one is given. The file is saved only if something changed.
     */
    fun stampExif(f: File, heading: Double? = null): Result<Unit> = runCatching {
        val ex = ExifInterface(f.absolutePath)
        val fix = LocationService.latest.value
        var changed = false
        // GPS the camera app already wrote is kept. The app's fix is used only when the photo has
        // none.
        if (ex.latLong == null && fix != null) {
            ex.setLatLong(fix.lat, fix.lon)
            // Accuracy is written as -1 when the fix has none.
            ex.setAttribute(ExifInterface.TAG_USER_COMMENT, "bk-app-gps acc=${fix.accuracyM?.toInt() ?: -1} mock=${fix.isMock}")
            changed = true
        }
        // An existing capture time is never overwritten.
        val alreadyStamped = ex.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) != null
        if (!alreadyStamped) {
            val now = ZonedDateTime.now(ZoneOffset.UTC)
            ex.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, now.format(DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss")))
            // The offset tag marks the time as UTC, because DateTimeOriginal alone has no zone.
            ex.setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, "+00:00")
            changed = true
        }
        // Compass-derived bearing → GPS image-direction tag (true north), written whenever a reading is given.
        if (heading != null) {
            // EXIF stores this as a rational with two decimals, truncated. For example, 123.456
            // becomes "12345/100".
            ex.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION, "${(heading * 100).toLong()}/100")
            ex.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF, "T")
            changed = true
        }
        // Saving rewrites the file, so it is skipped when nothing was added.
        if (changed) ex.saveAttributes()
    }

    private const val LUMA_DARK = 30.0      // mean luma below this = essentially black/off-screen frame
    private const val LUMA_BRIGHT = 80      // 95th-percentile luma below this = too dark overall

    /** Decode a small downscaled copy (~160px) just for the brightness histogram — never the full
     *  camera-resolution bitmap, never kept in memory. Returns false if the check fails. */
    fun tooDark(f: File): Boolean = runCatching {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.absolutePath, opts)
        val sample = max(1, max(opts.outWidth, opts.outHeight) / 160)
        val bmp: Bitmap = BitmapFactory.decodeFile(
            f.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample }
        ) ?: return@runCatching false
        val pixels = IntArray(bmp.width * bmp.height)
        bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        bmp.recycle()
        val hist = IntArray(256)
        for (px in pixels) {
            val r = (px shr 16) and 0xFF; val g = (px shr 8) and 0xFF; val b = px and 0xFF
            // The weights sum to 1000, so the index stays in 0–255. Pure white gives 255.
            hist[(299 * r + 587 * g + 114 * b) / 1000]++
        }
        val n = pixels.size
        val luma = hist.indices.sumOf { it.toLong() * hist[it] }.toDouble() / n
        var below = 0
        var threshold = 255
        // This is the smallest luma at or below which 95% of pixels fall. With 12000 pixels, that
        // is where the running count reaches 11400.
        for (i in 0 until 256) { below += hist[i]; if (below >= n * 0.95) { threshold = i; break } }
        // A frame is dark if it is near-black on average, or if even its brighter pixels stay dim.
        luma < LUMA_DARK || threshold < LUMA_BRIGHT
    }.getOrDefault(false)
}
