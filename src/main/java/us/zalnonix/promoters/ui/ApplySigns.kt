/*
 * Stores the sign list, redraws sign views, then advances the road and earnings.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.data.SignRow

internal fun MainActivity.applySigns(list: List<SignRow>) {
        signs = list; renderSigns(); refreshHint(); refreshScore()
        advanceRoadIfPlaced()
        refreshEarned()
    }
