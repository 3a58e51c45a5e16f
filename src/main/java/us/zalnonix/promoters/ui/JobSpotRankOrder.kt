package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.JobSpotOut

/** Orders job spots by rank. */
internal class JobSpotRankOrder : Comparator<JobSpotOut> {
    /**
     * Ascending by rank. compareValues places a null rank first.
     */
    override fun compare(a: JobSpotOut, b: JobSpotOut) =
        compareValues(a.rank, b.rank)
}
