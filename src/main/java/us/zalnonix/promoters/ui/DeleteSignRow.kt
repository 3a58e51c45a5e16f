package us.zalnonix.promoters.ui

import java.util.UUID

import us.zalnonix.promoters.data.SignEventRow
import us.zalnonix.promoters.data.SignRow
import us.zalnonix.promoters.rules.Rules
import us.zalnonix.promoters.sync.SyncScheduler

/** Record a sign as deleted: insert a "deleted" event, set the sign's stored status to
 *  "deleted", then schedule a sync. */
internal suspend fun MainActivity.deleteSignRow(sign: SignRow, now: String, fix: Rules.Fix?) {
    val dao = app.db.dao()
    // A missing fix is stored as 0.0, 0.0, not mock, with fixTs set to now.
    dao.insertEvent(SignEventRow(
        id = UUID.randomUUID().toString(),
        signId = sign.id,
        kind = "deleted",
        shiftId = app.prefs.currentShiftId,
        ts = now,
        fixLat = fix?.lat ?: 0.0,
        fixLon = fix?.lon ?: 0.0,
        fixAccuracyM = fix?.accuracyM,
        fixTs = fix?.ts?.toString() ?: now,
        fixIsMock = fix?.isMock ?: false,
    ))
    dao.setSignStatus(sign.id, "deleted")
    // Sync is scheduled after both writes, so the new event and status go out together.
    SyncScheduler.soon(this)
    toast("Sign deleted.")
}
