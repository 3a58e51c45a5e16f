package us.zalnonix.promoters.ui

/** starts_on-ascending; a missing date sorts as the empty string. */
private class ShowStartsOnComparator : Comparator<us.zalnonix.promoters.net.ShowOut> {
    /**
     * The empty string sorts before any date, so shows without starts_on come first.
     */
    override fun compare(a: us.zalnonix.promoters.net.ShowOut, b: us.zalnonix.promoters.net.ShowOut): Int =
        compareValues(a.starts_on ?: "", b.starts_on ?: "")
}
