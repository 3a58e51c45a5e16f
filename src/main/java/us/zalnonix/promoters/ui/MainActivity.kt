/*
 * Declares three top-level constants that are private to this file.
 */
package us.zalnonix.promoters.ui

private const val SNAP_FT = 90.0
private const val PACE_BREAK_MIN = 20L
private const val PACE_WINDOW_H = 3L
