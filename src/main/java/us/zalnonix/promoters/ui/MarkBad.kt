/*
 * Reports a candidate as bad at each given point for the current show, working off the main
 * thread, then tells the user whether every report got through.
 */
package us.zalnonix.promoters.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.ui.MainActivity.Cand
import us.zalnonix.promoters.ui.MainActivity.Paydirt

internal suspend fun MainActivity.markBad(dots: List<Paydirt>, cand: Cand, reason: String) {
        val ok = withContext(Dispatchers.IO) {
            // A failed call is caught and simply not counted, so 3 dots with one failure shows
            // 2/3; an empty list gives 0/0 and the success message.
            dots.count { d ->
                runCatching { app.api.spotVeto(app.prefs.currentShowId, d.lat, d.lon, cand.name, reason) }.isSuccess
            }
        }
        toast(
            if (ok == dots.size) "Marked bad — the road won't offer it again."
            else "Couldn't reach the office to mark it bad ($ok/${dots.size})."
        )
    }
