/*
 * Serializable model of two integer targets, keyed in JSON by property name.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable data class Targets(val daily_signs: Int, val busy_aadt: Int)
