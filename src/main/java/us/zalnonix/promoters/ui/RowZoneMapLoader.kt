/*
 * Fills a job row's map. JobMaps.get returns the job's current bitmap, and RowZoneMapCallback
 * receives later refreshes.
 */
package us.zalnonix.promoters.ui

import android.view.View
import us.zalnonix.promoters.data.JobMaps
import us.zalnonix.promoters.databinding.RowJobBinding
import us.zalnonix.promoters.net.JobOut

internal data class RowZoneMapLoader(
    private val job: JobOut,
    private val binding: RowJobBinding,
    private val activity: JobsActivity,
) {
    suspend fun run() {
        val bmp = JobMaps.get(
            job.id,
            1000,
            onUpdate = RowZoneMapCallback(activity, binding),
        )
        // With no bitmap, the view is hidden and gets no click handler, so only rows that have a
        // map call activity.openMap.
        if (bmp != null) {
            binding.zoneMap.setImageBitmap(bmp)
            binding.zoneMap.setOnClickListener { activity.openMap(job) }
        } else {
            binding.zoneMap.visibility = View.GONE
        }
    }
}
