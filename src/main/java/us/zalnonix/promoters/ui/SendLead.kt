package us.zalnonix.promoters.ui

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import us.zalnonix.promoters.rules.Rules

/** Uploads the lead photo, posts the lead at the fix and reports the result. */
internal suspend fun MainActivity.sendLeadPhoto(fix: Rules.Fix, pending: PhotoCapture.Pending) {
    val res = runCatching {
        withContext(Dispatchers.IO) {
            // A failed upload doesn't stop the lead from being posted.
            runCatching { app.api.uploadPhoto(pending.id, pending.file, null, null, "lead") }
            // Each call makes a new UUID, so every attempt is sent under a fresh id.
            app.api.postLead(UUID.randomUUID().toString(), fix.lat, fix.lon, pending.id, "")
        }
    }
    val out = res.getOrNull()
    if (out == null) {
        // The lead wasn't posted.
        toast("Couldn't send the lead (${res.exceptionOrNull()?.message ?: "no signal"}) — try again when you have a bar."); return
    }
    // A duplicate earns nothing, so it gets a toast instead of a celebration.
    if (out.status == "duplicate")
        toast("Already on the map as a banner lead — thanks, no pay for a repeat.")
    else
        celebrate(out.cents, "banner lead — on the map", "+", "🏳", "banner lead")
    loadLeads()
}
