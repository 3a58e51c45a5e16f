package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.JobOut

/** Smallest whenKey rank in the group; throws NoSuchElementException for an empty group. */
internal fun JobsActivity.minWhenRank(g: List<JobOut>) =
    g.minOf { whenKey(it).first }
