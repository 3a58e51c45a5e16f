/*
 * Fills a summary card's map view for the given job id through JobMaps.get, and SummaryMapCallback
 * takes later refreshes.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.data.JobMaps
import us.zalnonix.promoters.databinding.RowJobSummaryBinding

internal data class SummaryMapLoader(
    private val mapJob: Int,
    private val binding: RowJobSummaryBinding,
    private val activity: JobsActivity,
) {
    suspend fun run() {
        val bmp = JobMaps.get(mapJob, 360, 360, onUpdate = SummaryMapCallback(activity, binding))
        // A null result leaves the view unchanged.
        bmp?.let { binding.map.setImageBitmap(it) }
    }
}
