package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.JobOut

/** Smallest whenKey time in the group; throws NoSuchElementException for an empty group. */
internal fun JobsActivity.minWhenTime(g: List<JobOut>) =
    g.minOf { whenKey(it).second }
