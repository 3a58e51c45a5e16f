/*
 * Puts a refreshed bitmap into a job row's zoneMap view on the UI thread, so it may be called from
 * any thread.
 */
package us.zalnonix.promoters.ui

import android.graphics.Bitmap
import us.zalnonix.promoters.databinding.RowJobBinding

internal data class RowZoneMapCallback(
    private val activity: JobsActivity,
    private val binding: RowJobBinding,
) : (Bitmap) -> Unit {
    override fun invoke(fresh: Bitmap) {
        activity.runOnUiThread { binding.zoneMap.setImageBitmap(fresh) }
    }
}
