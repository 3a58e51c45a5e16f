package us.zalnonix.promoters.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.data.AppDao
import us.zalnonix.promoters.net.ApiException
import us.zalnonix.promoters.sync.SyncScheduler

internal suspend fun undoLastPickupTask(activity: MainActivity, id: String, dao: AppDao, was: String) {
        val w = runCatching { withContext(Dispatchers.IO) { undoPickupCall(activity, id) } }
        // Clear the pending marker only if it still names this sign, so another sign's queued undo
        // survives.
        if (w.isSuccess && activity.app.prefs.pendingUndoSign == id) activity.app.prefs.pendingUndoSign = ""
        if (w.isSuccess) return
        // Distinguish "no signal" from a server refusal (an ApiException carrying the
        // server's code, not a bare "HTTP" status): only the refusal is shown; anything else
        // is treated as a connectivity failure, the undo is remembered as
        // pending and a sync is scheduled.
        val e = w.exceptionOrNull()
        val refused = (e as? ApiException)?.message?.takeUnless { it.startsWith("HTTP") }
        if (refused == null) {
            // Only one pending undo is kept; this overwrites any earlier id.
            activity.app.prefs.pendingUndoSign = id
            SyncScheduler.soon(activity)
            activity.toast("No signal — the undo will reach the office when you have one.")
            return
        }
        // Refused: restore the sign's previous status and drop it from the
        // current sign list.
        withContext(Dispatchers.IO) { setSignStatusTask(dao, id, was) }
        // signsAll keeps the sign with its restored status; only the current list drops it.
        activity.signsAll = activity.signsAll.map { if (it.id == id) it.copy(status = was) else it }
        activity.signs = activity.signs.filter { it.id != id }
        activity.advancePickupRoad()
        activity.drawRoad()
        activity.refreshEarned()
        activity.toast("Undo refused: $refused")
    }
