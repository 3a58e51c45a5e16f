package us.zalnonix.promoters.ui

/**
 * Refreshes the hint so it shows the new total.
 */
private fun MainActivity.applyTotal(n: Int) { total = n; refreshHint() }
