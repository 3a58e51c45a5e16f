/*
 * Wraps any string in double quotes: abc becomes "abc".
 */
package us.zalnonix.promoters.ui

val quoteLabel: (String) -> CharSequence = { "\"$it\"" }
