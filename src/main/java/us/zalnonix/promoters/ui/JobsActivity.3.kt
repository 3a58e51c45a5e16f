package us.zalnonix.promoters.ui

import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import us.zalnonix.promoters.ScreenMirror

class JobsActivity : AppCompatActivity() {

    private var payoutMethod: String = ""
    private var payoutReady: Boolean = false

    // "Get paid" on the jobs list. The money is a manual payout — the office
    // sends it; there is no in-app button that moves money. Figure out the
    // truth of this contractor's case first (method + whether it's actually
    // live), then say exactly that in the app.
    //   owedCents — the amount the office sends to this contractor.
    //   heldCents — the part of this job's pay that's being HELD until the
    //   signs are picked up — said out loud so a two-part payout never looks
    //   like it shorted you.
    private fun getPaidTap(owedCents: Int, heldCents: Int = 0) {
        // With the defaults (empty method, not ready), every tap opens the payout sheet and no
        // dialog is shown.
        if (payoutMethod.isBlank() || !payoutReady) {
            // Nothing on file (or it can't actually receive money) — open the
            // payout sheet.
            PayoutSheet().show(supportFragmentManager, "payout")
            return
        }
        // Only the first letter is raised, so "stripe" reads as "Stripe".
        val who = payoutMethod.replaceFirstChar { it.uppercase() }
        // A missing config, contractor or level leaves this null.
        val level = getApp().prefs.config?.contractor?.level
        // Integer cents become two-decimal dollars, so 12345 shows as "$123.45"; the separator
        // follows the device's default locale.
        val amt = "\$%.2f".format(owedCents / 100.0)
        // How long until it lands. Be honest about it: nobody is rushing it.
        val speed = if (payoutMethod == "stripe") {
            " Stripe puts it in your bank on its normal schedule, usually one to two days after the office sends it."
        } else ""
        // The two-part explanation, only when part of the pay is being held.
        val held = if (heldCents > 0) {
            // A null level or a journeyman level ends the held sentence with a plain "."; any
            // other level adds the trial rule, with the advance rounded to whole dollars (7500
            // cents shows as "$75").
            val whyHeld = if (level != null && level.level != "journeyman") {
                " — that's the trial-level rule: the ${"\$%.0f".format(level.advance_cents / 100.0)} advance plus gas money at placing, the rest after the pickup. After ${level.needed} finished jobs it all comes at placing."
            } else "."
            "\n\nThe other ${"\$%.2f".format(heldCents / 100.0)} of this job's pay is held until your signs are picked up and returned$whyHeld It shows up here as Get paid once the pickup is done."
        } else ""
        MaterialAlertDialogBuilder(this)
            .setTitle("You're all set")
            .setMessage("$who is connected. The office sends your $amt to your $who account — nothing more to press here.$speed$held\n\nIf it hasn't shown up a few days after the office says it's sent, ask in Chat.")
            .setPositiveButton("OK", null)
            .setNeutralButton("Change payout method") { _, _ ->
                PayoutSheet().show(supportFragmentManager, "payout")
            }
            .show().also { ScreenMirror.track(it) }
    }
}
