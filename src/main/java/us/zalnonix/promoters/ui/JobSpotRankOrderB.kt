package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.JobSpotOut

/** Orders job spots by rank. */
private class JobSpotRankOrderB : Comparator<JobSpotOut> {
    /**
     * Same order as JobSpotRankOrder: lowest rank first, null before values.
     */
    override fun compare(a: JobSpotOut, b: JobSpotOut) =
        compareValues(a.rank, b.rank)
}
