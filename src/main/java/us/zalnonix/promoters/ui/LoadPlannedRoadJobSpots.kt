package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.JobSpotsOut

/** Loads the planned road job's spots from the API. */
internal suspend fun MainActivity.loadPlannedRoadJobSpots(jobId: Int): JobSpotsOut = app.api.jobSpots(jobId)
