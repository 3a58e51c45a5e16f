package us.zalnonix.promoters.ui

import android.view.View
import us.zalnonix.promoters.data.SignRow
import us.zalnonix.promoters.sync.SyncScheduler

/** Records a pickup (or missing sign) straight from a feed card, drops the sign from the driver list
 *  and advances the road to the next stop. No dialog. */
internal suspend fun MainActivity.pickupFromCard(sign: SignRow, missing: Boolean, cand: MainActivity.Cand) {
    val (cents, err) = PickupSheet.quickRecord(sign, missing)
    // Buttons are re-enabled before the error check so a failed record leaves them usable.
    b.stopPicked.isEnabled = true; b.stopMissing.isEnabled = true
    if (err != null) { toast(err); return }
    SyncScheduler.soon(this)
    celebrate(cents, if (missing) "sign gone — reported" else "sign came back", "+")
    // Flip the status locally so the picked sign isn't shipped back to the driver list on the next rebuild.
    markPickedUp(sign.id, missing)
    // Remember this as the last pickup so it can be voided via Undo.
    lastPickupSign = sign.id; lastPickupStopNo = stopNo(cand, roadStop)
    b.stopUndo.visibility = View.VISIBLE
    // Advance past this stop.
    advancePickupRoad(true)
    drawRoad()
    // This is read after the advance, so it is the following stop.
    val nxt = road.getOrNull(roadStop)
    refreshEarned()
    // Announce the result so a card pickup is audibly acknowledged.
    val n = if (nxt != null && signAt(nxt) != null) " Next: sign ${stopNo(nxt, roadStop)}, ${nxt.name}." else ""
    say("${if (missing) "Missing. You earned " else "You earned "}${Money.usd(cents)}. ${Money.usd(pickupTotalCents())} so far.$n${bonusCountdown()}", 0L)
    // A pickup (or miss) moved pickup money, so check for crossing the daily bonus here too.
    bonusReached()
}
