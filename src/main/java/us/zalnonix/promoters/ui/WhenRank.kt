package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.JobOut

/** Lower = sorted first: active on top, assigned next, then every other status. */
internal fun whenRank(job: JobOut): Int = when (job.status) {
    "active" -> 0
    "assigned" -> 1
    else -> 2
}
