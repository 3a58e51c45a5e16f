package us.zalnonix.promoters.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import us.zalnonix.promoters.rules.Rules

/** Upload the proof-of-collection photo, report the job as collected, store the job the server
 *  returns, then load the planned road. */
internal suspend fun MainActivity.sendCollectedPhoto(job: Int, ph: PhotoCapture.Pending, fix: Rules.Fix?) {
    // The photo is uploaded before the job is reported, so jobCollected refers to a photo id the
    // server already has.
    val result = runCatching { withContext(Dispatchers.IO) {
        app.api.uploadPhoto(ph.id, ph.file, null, null)
        app.api.jobCollected(job, ph.id, fix?.lat, fix?.lon)
    } }.onFailure {
        // Returning here leaves collecting set, so the user can retry.
        toast("Couldn't send the photo (${it.message ?: "no signal"}) — try again."); return
    }
    collecting = false
    app.prefs.config?.let { c ->
        c.contractor?.job?.let { j ->
            app.prefs.config = c.copy(contractor = c.contractor!!.copy(job = result.getOrNull() ?: j))
        }
    }
    say("Got the signs. Heading out to the first spot.")
    loadPlannedRoad(job, true)
}
