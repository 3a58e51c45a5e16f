/*
 * Puts a refreshed bitmap into a summary card's map view on the UI thread, so it may be called
 * from any thread.
 */
package us.zalnonix.promoters.ui

import android.graphics.Bitmap
import us.zalnonix.promoters.databinding.RowJobSummaryBinding

internal data class SummaryMapCallback(
    private val activity: JobsActivity,
    private val binding: RowJobSummaryBinding,
) : (Bitmap) -> Unit {
    override fun invoke(fresh: Bitmap) {
        activity.runOnUiThread { binding.map.setImageBitmap(fresh) }
    }
}
