package us.zalnonix.promoters.ui

import kotlin.comparisons.compareValues

/** Orders pairs ascending by their first (Long) component. */
internal class MilesMsLeftComparator<T> : Comparator<Pair<Long, T>> {
    /**
     * Only first is compared; equal Longs tie, so T needs no ordering.
     */
    override fun compare(a: Pair<Long, T>, b: Pair<Long, T>) =
        compareValues(a.first, b.first)
}
