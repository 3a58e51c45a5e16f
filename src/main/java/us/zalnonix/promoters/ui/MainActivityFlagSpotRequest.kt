/*
 * Flags the stop's spot to the office using the reason key at index in keys.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.SpotFlagOut

suspend fun MainActivity.flagSpotRequest(c: MainActivity.Cand, keys: Array<String>, index: Int): SpotFlagOut =
    app.api.flagSpot(c.spotId, keys[index])
