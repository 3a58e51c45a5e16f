package us.zalnonix.promoters.ui

import android.content.res.ColorStateList
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import us.zalnonix.promoters.App
import us.zalnonix.promoters.R
import us.zalnonix.promoters.databinding.ActivityJobsBinding
import us.zalnonix.promoters.databinding.RowJobBinding
import us.zalnonix.promoters.net.JobOut

// Builds the row view for one job: its status, title, pay boxes, notes, zone map and action button.
// Members used here and declared elsewhere in the class:
//   val app: App
//   private fun r(c: Int): Long
//   fun fmtDay(s: String?): String
//   fun dueDay(j: JobOut): String
//   hrs, perHourNum, quote, bothMin, pickupQuote, jobTitle, standing, payoutLine, getPaidTap, startJob, request
//   rowD0, rowMoney, rowBox, rowRow, rowNote, rowHourlyRow, rowStat, rowLi, rowPickupTerms, rowMins
//   class Quote, class Standing
class JobsActivity : AppCompatActivity() {

    companion object {
        /**
         * Kept in the companion object, so these flags are shared by every instance of this
         * activity in the process.
         */
        var jumpToMine = false
        var welcomeClosed = false
    }

    private lateinit var b: ActivityJobsBinding
    /**
     * An empty payoutMethod means no method is chosen yet.
     */
    private var payoutReady = true
    private var payoutMethod = ""

    private fun row(j: JobOut, zoneNames: Map<Int, String>): RowJobBinding {
        val rb = RowJobBinding.inflate(layoutInflater, b.list, false)
        val show = j.show
        // Assigned and active jobs belong to the user; only these get the test-mode tag and the
        // in-progress views.
        val mine = j.status in listOf("assigned", "active")
        val sd = standing(j)
        rb.status.text = sd.text + (if (mine && app.prefs.isTestMode) " · TEST MODE" else "")
        rb.status.setTextColor(getColor(sd.color))
        // With no zone of its own, a pickup takes its title from zoneNames, keyed by the parent
        // job id.
        rb.title.text = jobTitle(j, j.zone?.name ?: j.parent_job_id?.let { zoneNames[it] })
        val where = listOfNotNull(show?.city, show?.state).joinToString(", ")
        val z = j.zone
        val st = j.stats
        rb.line1.text = listOfNotNull(
            show?.name,
            where.takeIf { it.isNotBlank() },
            show?.starts_on?.let { "show ${fmtDay(it)}" },
            j.miles?.let { "%.0f mi from you".format(it) },
        ).joinToString(" · ")

        val window = "${fmtDay(j.window_start)} – ${dueDay(j)}"
        // Signs that must pass for the bonus, rounded up.
        val need = (j.sign_count * j.bonus_min_pct + 99) / 100
        val p = j.pickup
        // Uses the zone's estimate first, then its loop time. Null if the job has no zone.
        val placeMin = z?.est_minutes ?: z?.loop_minutes
        // Falls back from the pickup's own estimate to the pickup quote's estimate. Stats minutes
        // count only on a pickup job.
        val pickupMin = p?.est_minutes ?: j.pickup_quote?.est_minutes ?: (st?.est_minutes?.takeIf { j.kind == "pickup" })
        val placeTime = hrs(placeMin)
        val pickupTime = hrs(pickupMin)
        var heroHourly: Long? = null
        val plan = StringBuilder()

        // A pickup job carries payment 2 only.
        if (j.kind == "pickup") {
            rb.pay.visibility = View.VISIBLE
            // "so far" appears only once the stats hold earned cents. Sign and gas cents are each
            // rounded by r before adding.
            rb.pay.text = if (mine && st != null && st.cents > 0) "\$${r(st.sign_cents) + r(st.drive_cents)} so far" else "Pick the signs back up"
            rb.paySub.visibility = View.VISIBLE
            rb.paySub.text = "Payment 2 of 2. The office pays you after it checks your pickup."
            val pq = j.pickup_quote
            val estTotal = pickupQuote(pq)
            val estGas = r(pq?.est_drive_cents ?: 0)
            // The hourly figure leaves out gas money, matching the plan note that gas is on top.
            heroHourly = perHourNum(estTotal - estGas, pickupMin)
            // A stats count of zero or missing stats falls back to the job's sign count.
            val of = if (st != null && st.of > 0) st.of else j.sign_count
            val got = if (mine && st != null && st.cents > 0) "\$${r(st.sign_cents) + r(st.drive_cents)}" else estTotal.takeIf { it > 0L }?.let { "\$$it" }
            val box = rowBox(rb, "PAYMENT 2", "Pick up $of signs", got, if (mine && st != null && st.cents > 0) "so far" else "up to", (j.window_start?.let { "${fmtDay(it)} after the show closes, through ${fmtDay(j.window_end)}" } ?: "After the show closes") + (if (pickupTime != null) " · takes $pickupTime" else ""))
            if (mine && st != null) {
                rowRow(box, "Signs back", st.recovered.toString())
                rowRow(box, "Reported missing", st.missing.toString())
                rowRow(box, "Accounted for", "${st.recovered + st.missing} of $of")
                rowRow(box, "Signs (${rowMoney(j.recovered_cents)} back, ${rowMoney(j.missing_cents)} missing)", "\$${r(st.sign_cents)}")
                rowRow(box, "Gas money", "\$${r(st.drive_cents)}")
                // The bonus counts as earned once the stats percent reaches bonus_min_pct. Below
                // that, the row states how many signs are still needed.
                if (j.bonus_cents > 0) if (st.pct >= j.bonus_min_pct) rowRow(box, "BONUS", "${rowD0(j.bonus_cents)} earned!", bonus = true) else rowRow(box, "BONUS if $need of $of are accounted for", rowD0(j.bonus_cents), bonus = true)
                if (estTotal > 0L) rowRow(box, "Up to, with the bonus", "\$${estTotal}", bonus = true)
            } else {
                // With no pickup quote, counts and amounts default to zero, and the bonus falls
                // back to the job's bonus_cents.
                rowPickupTerms(j, need, box, j.recovered_cents, j.missing_cents, pq?.est_recovered ?: 0, pq?.est_missing ?: 0, r(pq?.est_pickup_cents ?: 0), r(pq?.est_drive_cents ?: 0), r(pq?.est_bonus_cents ?: j.bonus_cents), pq)
            }
            rowHourlyRow(box, estTotal, estGas, pickupMin)
            rowNote(box, "Start the minute the show closes. The sooner you get going, the more of your signs are still out there, and every one you bring back pays more than one you report missing. At each sign the card asks one thing: Picked it up, or Missing.${if (!j.pickup_location.isBlank()) " Bring the signs back to ${j.pickup_location}." else ""}")
        } else if (sd.done) {
            // Finished: the card shows a receipt instead of a quote.
            val signsReceipt = st?.sign_cents ?: 0
            val gasReceipt = st?.drive_cents ?: 0
            rb.pay.visibility = View.VISIBLE
            rb.pay.text = when {
                // Shows the sum of paid payouts. If that sum is zero or there are none, it falls
                // back to the sign plus gas receipt.
                j.status == "paid" -> "Paid ${rowD0(j.payouts.filter { it.status == "paid" }.sumOf { it.cents }.takeIf { it > 0 } ?: (signsReceipt + gasReceipt))}"
                sd.getPaid -> "${rowD0(sd.owed)} ready for you"
                sd.approved -> "Approved"
                else -> "Done"
            }
            rb.paySub.visibility = View.VISIBLE
            rb.paySub.text = when {
                j.status == "paid" -> "All paid. Thank you!"
                sd.getPaid -> payoutLine()
                sd.approved && sd.heldBack > 0 -> "The office approved your job. The rest is paid once the signs are picked up."
                j.qa_status == "held" -> "The office has a question about this job — ask in Chat."
                else -> "The office is checking your photos. You'll hear here when it's done."
            }

            // Loop miles are truncated, so 12.9 shows as "about 12 miles".
            val box = rowBox(rb, "YOUR PAY FOR THIS JOB", "Put out ${j.sign_count} signs", null, null, z?.loop_miles?.let { "about ${it.toInt()} miles" })
            if (st != null) rowRow(box, "Signs placed", "${st.placed} of ${j.sign_count}")
            j.qa_score?.let { rowRow(box, "Photo check", "$it of 100 passed") }
            if (signsReceipt > 0) rowRow(box, "Signs${z?.pay_per_sign_cents?.let { " at ${rowMoney(it)} each" }.orEmpty()}", rowMoney(signsReceipt))
            if (gasReceipt > 0) rowRow(box, "Gas money", rowMoney(gasReceipt))
            val bonusPayout = j.payouts.firstOrNull { it.kind == "bonus" }
            // Only the first bonus payout is shown. It reads "paid" once paid and "earned!"
            // otherwise.
            if (bonusPayout != null) rowRow(box, "BONUS · ${j.qa_score ?: 100} of ${j.sign_count} passed", "${rowD0(bonusPayout.cents)} ${if (bonusPayout.status == "paid") "paid" else "earned!"}", bonus = true)
            else if (j.qa_score != null && j.bonus_cents > 0 && j.qa_score!! < j.bonus_min_pct) rowRow(box, "Bonus (needed $need of ${j.sign_count})", "not earned")
            // Payout rows by status: owed, held, paid, forfeited.
            j.payouts.filter { it.status == "owed" }.takeIf { it.isNotEmpty() }?.let { rowRow(box, if (it.any { po -> po.kind == "advance" }) "Ready now (advance)" else "Ready now", rowD0(it.sumOf { po -> po.cents }), bonus = true) }
            // Held payouts are split into non-bonus pay and bonus. The breakdown is added to the
            // label only when both parts are non-zero. The amount is always the full held total.
            j.payouts.filter { it.status == "held" }.takeIf { it.isNotEmpty() }?.let { held -> val parts = listOfNotNull(held.filter { h -> h.kind != "bonus" }.sumOf { h -> h.cents }.takeIf { n -> n > 0 }?.let { "rest of pay ${rowD0(it)}" }, held.filter { h -> h.kind == "bonus" }.sumOf { h -> h.cents }.takeIf { n -> n > 0 }?.let { "bonus ${rowD0(it)}" }); rowRow(box, "After the pickup" + if (parts.size > 1) " (${parts.joinToString(" + ")})" else "", rowD0(held.sumOf { po -> po.cents }), bonus = true) }
            j.payouts.filter { it.status == "paid" }.takeIf { it.isNotEmpty() }?.let { rowRow(box, "Paid", rowD0(it.sumOf { po -> po.cents })) }
            j.payouts.filter { it.status == "forfeited" }.takeIf { it.isNotEmpty() }?.let { rowRow(box, "Forfeited — pickup not done", rowD0(it.sumOf { po -> po.cents }), forfeit = true) }
            // A blank payoutMethod means no method is set up. A set method that isn't ready needs
            // finishing. Otherwise the payout needs nothing from the user.
            if (sd.getPaid) rowNote(box, if (payoutMethod.isBlank()) "Tap Get paid to set up Stripe or PayPal. It takes about two minutes."
            else if (!payoutReady) "Tap Get paid to finish your ${payoutMethod.replaceFirstChar { it.uppercase() }} setup — the office can't send ${rowD0(sd.owed)} until it's done."
            else "Nothing to do — the office sends ${rowD0(sd.owed)} by ${payoutMethod.replaceFirstChar { it.uppercase() }}.")
        } else if (mine && st != null) {
            // Job in progress: pay so far for placing, then the pickup terms.
            val q = quote(j)
            rb.pay.visibility = View.VISIBLE
            rb.pay.text = "\$${r(st.sign_cents) + r(st.drive_cents)} so far"
            rb.paySub.visibility = View.VISIBLE
            // A null quote leaves heroHourly null, so no hourly figure is shown.
            heroHourly = q?.let { perHourNum(it.placing - it.gas, placeMin) }
            rb.paySub.text = "Payment 1 of 2: placing the signs. The office pays you after it checks your job." + (if (p != null) " Then you pick the signs back up after the show for payment 2." else "")
            val box = rowBox(rb, "PAYMENT 1 · IN PROGRESS", "Put out ${j.sign_count} signs", "\$${r(st.sign_cents) + r(st.drive_cents)}", "so far", window + (z?.loop_miles?.let { " · about ${it.toInt()} miles" }.orEmpty()) + (if (placeTime != null) " · takes $placeTime" else ""))
            rowRow(box, "Signs placed", "${st.placed} of ${j.sign_count}")
            // Shown only when the config carries a contractor level. Journeymen get full pay at
            // placing; everyone else gets the advance plus gas, with the rest at pickup.
            app.prefs.config?.contractor?.level?.let { lvl ->
                rowRow(
                    box,
                    (app.prefs.config?.contractor?.rank?.title?.let { "$it · " }.orEmpty()) + when {
                        lvl.level == "journeyman" -> "past the trial"
                        lvl.probation -> "on probation"
                        else -> "trial · ${lvl.jobs_done} of ${lvl.needed} jobs"
                    },
                    if (lvl.level == "journeyman") "full pay at placing" else "${rowD0(lvl.advance_cents)} + gas money at placing, the rest at pickup",
                )
            }
            rowRow(box, "Signs${z?.pay_per_sign_cents?.let { " at ${rowMoney(it)} each" }.orEmpty()}", "\$${r(st.sign_cents)}")
            rowRow(box, "Gas money", "\$${r(st.drive_cents)}")
            val qaScore = j.qa_score
            if (qaScore != null) {
                rowRow(box, "Photo check", "$qaScore of 100 passed")
                // Advance payouts are listed whatever their status. Other held payouts are listed
                // as held until pickup. Placement pay is listed only once paid.
                for (po in j.payouts) {
                    if (po.kind == "advance") {
                        rowRow(box, "Cash advance + gas (trial)", "${rowD0(po.cents)} ${if (po.status == "paid") "paid" else "owed"}", bonus = true)
                        continue
                    }
                    if (po.status == "held") {
                        rowRow(box, if (po.kind == "bonus") "Bonus — held until pickup" else "The rest — held until pickup", rowD0(po.cents))
                        continue
                    }
                    if (po.kind == "placement" && po.status == "paid") rowRow(box, "Placing pay", "${rowD0(po.cents)} paid")
                }
                // Only shows the booked bonus as earned when no held bonus payout exists, because
                // the held loop above already lists that bonus as "held until pickup".
                if (j.bonus_booked_cents > 0 && j.payouts.none { it.kind == "bonus" && it.status == "held" }) rowRow(box, "BONUS", "${rowD0(j.bonus_booked_cents)} earned!", bonus = true)
                else if (j.bonus_cents > 0 && qaScore < j.bonus_min_pct) rowRow(box, "Bonus (needed $need to pass)", "not earned")
            } else if (j.bonus_cents > 0) {
                rowRow(box, "BONUS if $need of ${j.sign_count} pass the photo check", rowD0(j.bonus_cents), bonus = true)
            }
            if (q != null) rowRow(box, "Up to, with all ${j.sign_count} in and the bonus", "\$${q.placing}", bonus = true)
            rowHourlyRow(box, q?.placing ?: 0L, q?.gas ?: 0L, placeMin)
            if (!j.pickup_location.isBlank()) rowNote(box, "Get the signs at ${j.pickup_location}.")

            // The payment 2 box needs a pickup, a quote, and a pickup amount above zero; otherwise
            // only payment 1 is shown.
            if (p != null && q != null && q.pickup > 0L) {
                val slot = rowBox(rb, "PAYMENT 2 · AFTER THE SHOW", "Pick the signs back up", "\$${q.pickup}", "up to", (p.window_start?.let { "${fmtDay(it)} after the show closes, through ${fmtDay(p.window_end)}" } ?: "After the show closes") + (if (pickupTime != null) " · takes $pickupTime" else ""))
                rowPickupTerms(j, need, slot, p.recovered_cents, p.missing_cents, p.est_recovered, p.est_missing, q.pSigns, q.pGas, q.pBonus, p)
                rowHourlyRow(slot, q.pickup, q.pGas, pickupMin)
            }
        } else {
            if (z != null && z.est_cents > 0) {
                // Reached only when the zone has an estimate; the !! throws if quote returns null
                // here.
                val q = quote(j)!!
                rb.pay.visibility = View.VISIBLE
                rb.pay.text = "Earn up to \$${q.total}"
                // Whole-job rate only when there is a pickup and a whole-job estimate. It uses the
                // total minus both gas amounts over bothMin. Otherwise it uses placing minus gas
                // over placeMin.
                heroHourly = if (p != null && j.est_total_cents > 0) perHourNum(q.total - q.gas - q.pGas, bothMin(j)) else perHourNum(q.placing - q.gas, placeMin)
                rb.paySub.visibility = View.VISIBLE
                rb.paySub.text = if (p != null && j.est_total_cents > 0) "for the whole job. You get paid twice: once for putting the signs out, once for picking them back up." else "for placing the signs"
                val box = rowBox(rb, "PAYMENT 1", "Put out ${j.sign_count} signs", "\$${q.placing}", "up to", "$window, before the show" + (if (placeTime != null) " · takes $placeTime" else ""))
                rowRow(box, "${j.sign_count} signs${z.pay_per_sign_cents?.let { " at ${rowMoney(it)} each" }.orEmpty()}", "\$${q.signs}")
                if (q.gas > 0L) rowRow(box, "Gas money", "\$${q.gas}")
                if (q.bonus > 0L) rowRow(box, "BONUS if $need of ${j.sign_count} pass the photo check", "\$${q.bonus}", bonus = true)
                rowHourlyRow(box, q.placing, q.gas, placeMin)
                rowNote(box, "The app shows you exactly where each sign goes. Signs placed anywhere else don't pay.")
                if (p != null && q.pickup > 0L) {
                    val slot = rowBox(rb, "PAYMENT 2", "Pick the signs back up", "\$${q.pickup}", "up to", (p.window_start?.let { "${fmtDay(it)} after the show closes, through ${fmtDay(p.window_end)}" } ?: "After the show closes") + (if (pickupTime != null) " · takes $pickupTime" else ""))
                    rowPickupTerms(j, need, slot, p.recovered_cents, p.missing_cents, p.est_recovered, p.est_missing, q.pSigns, q.pGas, q.pBonus, p)
                    rowHourlyRow(slot, q.pickup, q.pGas, pickupMin)
                    rowNote(slot, "Start the minute the show closes. The sooner you get going, the more of your signs are still out there, and every one you bring back pays more than one you report missing. At each sign the card asks one thing: Picked it up, or Missing.")
                }
                z.loop_miles?.let { rowLi(plan, "The route is about ${it.toInt()} miles, and you drive it twice: once to put the signs out, once to pick them up. Gas money comes with each payment") }
                rowLi(plan, "Have all ${j.sign_count} signs out by ${dueDay(j)} — three full days, ${fmtDay(j.window_start)} through ${dueDay(j)}")
                val scoring = App.instance.prefs.config?.scoring ?: emptyMap()
                rowLi(plan, "Putting out takes about ${rowMins(scoring, "place_minutes", 5.0)} minutes a sign; picking up about ${rowMins(scoring, "pickup_found_minutes", 2.5)} minutes a sign still standing and ${rowMins(scoring, "pickup_missing_minutes", 1.0)} for one that's gone. The pay-per-hour figures assume that pace and count the bonus; gas money is on top")
                if (!j.pickup_location.isBlank()) rowLi(plan, "You get the signs at ${j.pickup_location}")
            } else {
                rowStat(rb, "Signs", j.sign_count.toString())
                rowStat(rb, "When", window)
                // A blank pickup location is passed on as null.
                rowStat(rb, "Signs at", j.pickup_location.ifBlank { null })
                j.brief.ifBlank { null }?.let { rb.line2.visibility = View.VISIBLE; rb.line2.text = it }
            }
            // These status rows follow both the quoted and the plain layout.
            when (j.status) {
                "complete" -> rowStat(rb, "Status", "Done · ${rowD0(st?.cents ?: 0)} ${j.payout?.let { "(${it.status})" } ?: "(waiting for the office to check it)"}")
                "paid" -> rowStat(rb, "Status", "Paid ${rowD0(j.payout?.cents ?: st?.cents ?: 0)}")
            }
        }
        // Finished jobs don't show an hourly rate.
        if (!sd.done) heroHourly?.let { rb.hourly.visibility = View.VISIBLE; rb.hourlyNum.text = "\$$it" }
        if (plan.isNotEmpty()) {
            rb.plan.visibility = View.VISIBLE
            // The plan lines are HTML, so they are parsed rather than set as plain text.
            rb.plan.text = HtmlCompat.fromHtml(plan.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
        // The divider shows only when stat rows were added to the stats container.
        rb.rule.visibility = if (rb.stats.childCount > 0) View.VISIBLE else View.GONE

        // Zone map for placement jobs with a zone and for pickups of a placed job.
        if (j.kind == "placement" && j.zone != null || j.kind == "pickup" && j.parent_job_id != null) {
            rb.zoneMap.visibility = View.VISIBLE
            // Map height is 62% of the screen width.
            rb.zoneMap.layoutParams.height = (resources.displayMetrics.widthPixels * 0.62).toInt()
            // Setting the params again makes the view lay itself out with the new height.
            rb.zoneMap.layoutParams = rb.zoneMap.layoutParams
            // Runs in the activity's scope, so the load stops if the activity is destroyed. A null
            // bitmap leaves the map empty.
            lifecycleScope.launch {
                val bitmap = zoneMapBitmap(j)
                if (bitmap != null) rb.zoneMap.setImageBitmap(bitmap)
            }
        }

        // One action button per job state.
        if (sd.getPaid) {
            rb.action.text = "Get paid"
            rb.action.backgroundTintList = ColorStateList.valueOf(getColor(R.color.bk_green))
            rb.action.setTextColor(getColor(R.color.bk_on_gold))
            // The owed and held-back amounts are captured when the row is built.
            rb.action.setOnClickListener { getPaidTap(sd.owed, sd.heldBack) }
        } else if (mine && !j.route_approved && (app.prefs.currentShiftId == null || app.prefs.currentJobId != j.id)) {
            // The office hasn't approved this route yet.
            rb.action.text = "Route being checked"; rb.action.alpha = 0.7f
            // Shown for unapproved routes unless a shift is already running for this job; that
            // case falls through to "Back to the map". Tapping only updates the screen's status
            // line.
            rb.action.setOnClickListener { b.status.text = "The office is still checking this route — you'll get a nudge in chat when you can start." }
        } else if (mine && j.status !in setOf("assigned", "active")) {
            rb.action.text = when (j.status) { "paid" -> "Paid"; "complete" -> "Done"; else -> j.status.replaceFirstChar { it.uppercase() } }
            rb.action.alpha = 0.7f
            rb.action.setOnClickListener { b.status.text = "This job is finished. Your pickup job is the one to start." }
        } else if (mine) {
            // Your turn: start the shift and head to the map.
            rb.action.text = if (app.prefs.currentShiftId != null && app.prefs.currentJobId == j.id) "Back to the map" else "Start job"
            rb.action.setOnClickListener { startJob(j) }
        } else if (j.status == "open" && app.prefs.isContractor && app.prefs.accountStatus != "approved") {
            // Not approved yet: taking a job is locked.
            rb.action.text = "Taking a job unlocks when the office approves you"; rb.action.alpha = 0.7f
            // Only an explicit false asks for the license; a missing value gets the review
            // message.
            rb.action.setOnClickListener { b.status.text = if (app.prefs.config?.promoter?.license_ok == false) "The office needs your driver's license first — it's on the map screen's banner." else "The office is still reviewing your sign-up. Simulate the route in the meantime." }
        } else if (j.status == "open") {
            rb.action.text = "Request this job"
            rb.action.setOnClickListener { request(j) }
        } else rb.action.visibility = View.GONE

        if (SimulatorActivity.canSimulate(j)) {
            rb.simulate.visibility = View.VISIBLE
            rb.simulate.setOnClickListener {
                SimulatorActivity.open(
                    this, j.id, (show?.name ?: "Route") + " · " +
                        (j.zone?.name?.let { "Zone $it" } ?: if (j.kind == "pickup") "Pickup" else "Job #${j.id}"),
                )
            }
        }
        return rb
    }
}
