package us.zalnonix.promoters.ui

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import us.zalnonix.promoters.R
import us.zalnonix.promoters.ScreenMirror
import us.zalnonix.promoters.databinding.RowJobBinding
import us.zalnonix.promoters.databinding.RowPayBinding
import us.zalnonix.promoters.databinding.RowPayBoxBinding
import us.zalnonix.promoters.databinding.RowStatBinding
import us.zalnonix.promoters.net.JobOut
import us.zalnonix.promoters.net.JobPickupOut

class JobsActivity : AppCompatActivity() {

    companion object {
        /**
         * These live in the companion object, so they are shared by every instance of this
         * activity.
         */
        @Volatile var jumpToMine = false
        @Volatile var welcomeClosed = false
    }

    /**
     * Integer division drops the cents, so 1999 shows as "$19"; rowD0 rounds the same value to
     * "$20".
     */
    private val usd: (Int) -> String = { c -> "\$" + c / 100 }

    private fun rowStat(rb: RowJobBinding, label: String, value: String?) {
        // Null or blank values add no row at all.
        if (value.isNullOrBlank()) return
        val sb = RowStatBinding.inflate(layoutInflater, rb.stats, false)
        sb.label.text = label; sb.value.text = value
        rb.stats.addView(sb.root)
    }

    /** A whole-dollar amount, no decimals. */
    private fun rowD0(c: Int): String = "\$" + Math.round(c / 100.0)

    /**
     * Returns an empty string when perHour gives null, so the caller can always append it.
     */
    private fun rowHourly(dollars: Long, minutes: Double?): String =
        perHour(dollars, minutes)?.let { " \u00b7 $it" } ?: ""

    /** Appends one bullet line to an HTML list. */
    private fun rowLi(plan: StringBuilder, t: String) {
        // The line break goes only between items, never before the first.
        plan.append((if (plan.isEmpty()) "" else "<br>") + "\u2022&nbsp; " + t)
    }

    /** Dollars, with cents only when the amount isn't whole. */
    private fun rowMoney(c: Int): String =
        if (c % 100 == 0) "\$" + c / 100 else "\$%.2f".format(c / 100.0)

    // ── Card pay-boxes ───────────────────────────────────────────────────────

    private fun rowBox(
        rb: RowJobBinding, kicker: String, name: String,
        amount: String?, amountLbl: String?, whenLine: String?
    ): RowPayBoxBinding {
        val pb = RowPayBoxBinding.inflate(layoutInflater, rb.boxes, false)
        pb.kicker.text = kicker
        pb.name.text = name
        if (amount != null) {
            pb.amount.text = amount
            pb.amountLbl.text = amountLbl ?: ""
            // The label is hidden when null, but the amount still shows.
            pb.amountLbl.visibility = if (amountLbl == null) View.GONE else View.VISIBLE
        } else {
            pb.amount.visibility = View.GONE
            pb.amountLbl.visibility = View.GONE
        }
        if (whenLine != null) {
            pb.whenLine.text = whenLine
        } else {
            pb.whenLine.visibility = View.GONE
        }
        rb.boxes.addView(pb.root)
        return pb
    }

    /** One label/value line in a pay box; gold lines are highlighted as bonuses. */
    private fun RowPayBoxBinding.rowPay(label: String, value: String, gold: Boolean = false, red: Boolean = false) {
        val pr = RowPayBinding.inflate(layoutInflater, rows, false)
        pr.label.text = label
        pr.value.text = value
        // Any value containing a dollar sign turns green, even when gold is false.
        if (gold || value.contains("\$")) {
            pr.value.setTextColor(getColor(R.color.bk_green))
        }
        // Red is set after green, so it wins on the value. The gold block below then recolours the
        // label gold.
        if (red) {
            pr.value.setTextColor(getColor(R.color.bk_redish))
            pr.label.setTextColor(getColor(R.color.bk_redish))
        }
        if (gold) {
            val dp = resources.displayMetrics.density
            pr.root.setBackgroundResource(R.drawable.bk_bonus_row)
            pr.root.setPadding((10 * dp).toInt(), (8 * dp).toInt(), (10 * dp).toInt(), (8 * dp).toInt())
            (pr.root.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin = (6 * dp).toInt()
                it.bottomMargin = (4 * dp).toInt()
            }
            pr.label.setTextColor(getColor(R.color.bk_gold))
            pr.label.setTypeface(null, Typeface.BOLD)
            pr.label.textSize = 15f
            pr.value.textSize = 19f
        }
        rows.addView(pr.root)
    }

    private fun RowPayBoxBinding.rowNote(t: String) {
        note.visibility = View.VISIBLE
        note.text = t
    }

    private fun RowPayBoxBinding.rowHourlyRow(dollars: Long, gas: Long, minutes: Double?) {
        // Gas is taken out before the hourly rate, so gas money never inflates the per-hour
        // figure.
        perHourNum(dollars - gas, minutes)?.let {
            rowPay("Works out to", "about \$" + it + " an hour" + (if (gas > 0L) " + \$" + gas + " gas money" else ""))
        }
    }

    /** The pickup pay terms of a job, as lines in its pay box. */
    private fun rowPickupTerms(
        j: JobOut, need: Int, pb: RowPayBoxBinding,
        recovered: Int, missing: Int, estBack: Int, estMissing: Int,
        estSigns: Long, gas: Long, bonus: Long, quote: JobPickupOut? = null
    ) {
        pb.rowPay("Each sign you bring back", rowMoney(recovered))
        pb.rowPay("Each sign you report missing", rowMoney(missing))
        // With no quote, lo and hi are both 0, so hi > lo fails and the range line is never shown.
        val lo = quote?.est_recovered_lo ?: 0
        val hi = quote?.est_recovered_hi ?: 0
        if (quote != null && hi > lo && quote.est_pickup_hi_cents > 0) {
            pb.rowPay(
                "We figure $lo\u2013$hi of ${j.sign_count} back (${quote.recovery_note})",
                "\$" + r(quote.est_pickup_lo_cents) + "\u2013\$" + r(quote.est_pickup_hi_cents)
            )
        } else if (estSigns > 0L) {
            // The note is appended only when the quote marks the recovery as learned and the note
            // is non-null.
            val learned = quote?.let { q -> q.recovery_note?.takeIf { q.recovery_learned }?.let { " ($it)" } } ?: ""
            pb.rowPay("We figure about $estBack back, $estMissing missing$learned", "\$$estSigns")
        }
        pb.rowPay(
            "Go the moment the show closes",
            "every sign still standing pays " + rowMoney(recovered) + ", not " + rowMoney(missing)
        )
        if (gas > 0L) pb.rowPay("Gas money", "\$$gas")
        if (bonus > 0L) pb.rowPay("BONUS if $need of ${j.sign_count} are accounted for", "\$$bonus", gold = true)
    }

    // Minutes for key k (or d), whole numbers without decimals and halves shown as ½.
    private fun rowMins(sc: Map<String, Double>, k: String, d: Double): String {
        val v = sc[k] ?: d
        // Whole values print with no decimal. Values that round to a whole at one decimal lose the
        // ".0", so 2.96 gives "3". Halves become ½, so 10.5 gives "10½".
        return if (v % 1.0 == 0.0) {
            v.toInt().toString()
        } else {
            "%.1f".format(v).replace(".5", "\u00bd").replace(".0", "")
        }
    }

    // ── Contractor agreement: shown the first time, then again whenever the
    //    agreement version changes. ───────────────────────────────────────────

    private fun agreementGate(then: () -> Unit): Boolean {
        // Missing config, or a blank agreement_version, means there is no agreement to accept, so
        // the caller may proceed.
        val c = app.prefs.config?.contractor ?: return true
        if (c.agreement_version.isBlank() || c.my_agreement_version == c.agreement_version) return true
        // A blank accepted version means none was ever accepted, so the first-time wording is
        // used.
        val first = c.my_agreement_version.isBlank()
        val dlg = MaterialAlertDialogBuilder(this)
            .setTitle(if (first) "Contractor agreement" else "Updated contractor agreement (v${c.agreement_version})")
            .setMessage(
                (if (first) "Please read the Independent Contractor Agreement before taking a job."
                else "We've updated the Independent Contractor Agreement to version ${c.agreement_version} (you accepted v${c.my_agreement_version}). Please read it before taking another job.") +
                "\n\nTap Read it to open it, then come back and tap I agree. Taking a job is acceptance of the version in force."
            )
            .setNeutralButton("Read it") { _, _ ->
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(c.agreement_url.ifBlank { "https://portal.example/agreement" }))) }
            }
            .setNegativeButton("Not now", null)
            .setPositiveButton("I agree") { _, _ ->
                lifecycleScope.launch {
                    // then() re-enters the caller, which re-runs every gate before continuing.
                    // True means proceed now; false means a dialog is up.
                    then()
                }
            }
            .show()
        ScreenMirror.track(dlg)
        return false
    }

    // ── License gate: required before the first job. ─────────────────────────

    private fun licenseGate(): Boolean {
        // Only an explicit false blocks. A null config, promoter or license_ok lets the job go
        // ahead.
        if (app.prefs.config?.promoter?.license_ok != false) return true
        val dlg = MaterialAlertDialogBuilder(this)
            .setTitle("Driver's license needed")
            .setMessage("Before your first job we need a photo of the front and the back of your driver's license. It takes a minute and only the office sees it.")
            .setPositiveButton("Take the photos") { _, _ -> startActivity(Intent(this, LicenseActivity::class.java)) }
            .setNegativeButton("Not now", null)
            .show()
        ScreenMirror.track(dlg)
        return false
    }

    // ── Request → confirm dialog ─────────────────────────────────────────────

    private fun request(j: JobOut) {
        // The gate order matters. The agreement callback calls request(j) again, so the compass
        // and license checks run again after agreeing.
        if (!noCompass()) return
        if (!licenseGate()) return
        if (!agreementGate { request(j) }) return
        val name = j.show?.name
        val nSigns = j.sign_count
        val dates = "${fmtDay(j.window_start)} to ${dueDay(j)}"
        // Earning potential, only for jobs that pay for the pickup.
        val q = quote(j)
        val potential = if (q != null && q.pickup > 0L) {
            // The hourly rate excludes both gas amounts, while total still includes them, as the
            // message states separately.
            val hr = perHour(q.total - q.gas - q.pGas, bothMin(j))
            "\n\nYou can earn up to \$${q.total}: up to \$${q.placing} for putting them out and up to \$${q.pickup} for picking them up, bonuses included." +
                (if (hr != null) " That works out to $hr, plus \$${q.gas + q.pGas} gas money." else "")
        } else ""
        val warehouse = j.pickup_location.ifBlank { "the office will tell you" }
        val msg = "$name: put out $nSigns yard signs $dates, then pick them back up after the show." + potential +
            "\n\nYou get the signs at: $warehouse." +
            "\n\nThe app shows you exactly where each one goes; signs placed anywhere else don't pay."
        val dlg = MaterialAlertDialogBuilder(this)
            .setTitle("Take this job?")
            .setMessage(msg)
            .setPositiveButton("Take it") { _, _ -> lifecycleScope.launch { takeJob(this@JobsActivity, j) } }
            .setNegativeButton("Not now", null)
            .show()
        ScreenMirror.track(dlg)
    }

    // ── Job map ──────────────────────────────────────────────────────────────

    fun openMap(j: JobOut) {
        val z = j.zone
        startActivity(Intent(this, JobMapActivity::class.java)
            .putExtra("job_id", j.id)
            .putExtra("title", "${j.show?.name ?: "Job"} · ${z?.name ?: ""}")
            .putExtra("sub", if (z != null) "${j.sign_count} signs · est. ${usd(z.est_cents)}" + (z.loop_miles?.let { " · ${it.toInt()} mi" } ?: "") else ""))
    }
}
