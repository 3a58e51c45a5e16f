/*
 * Stores the new total, then refreshes the hint.
 */
package us.zalnonix.promoters.ui

internal fun MainActivity.applyTotal(n: Int) { total = n; refreshHint() }
