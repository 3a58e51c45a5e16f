package us.zalnonix.promoters.ui

import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.appcompat.app.AppCompatActivity
import us.zalnonix.promoters.R
import us.zalnonix.promoters.databinding.ActivityJobsBinding
import us.zalnonix.promoters.databinding.RowShowBinding
import us.zalnonix.promoters.net.JobOut

class JobsActivity : AppCompatActivity() {

    private lateinit var b: ActivityJobsBinding
    private val usd: (Int) -> String = Models::usd

    // One card for a show, built from all of its jobs.
    private fun showRow(g: List<JobOut>): RowShowBinding {
        val sb = RowShowBinding.inflate(layoutInflater, b.list, false)
        // The group must not be empty, because first() throws on an empty list.
        val show = g.first().show
        // Only the first held job counts as mine; any other held job in the group is ignored.
        val mine = g.firstOrNull { it.status in listOf("assigned", "active") }
        val open = g.filter { it.status == "open" }
        val openPlace = open.filter { it.kind == "placement" }
        val openPick = open.filter { it.kind == "pickup" }
        // This is the nearest distance among the show's jobs, or null when no job has one.
        val milesFrom = g.mapNotNull { it.miles }.minOrNull()

        sb.title.text = (show?.name ?: "Show") + if (mine != null) " · YOUR JOB" else ""
        sb.line1.text = listOf(
            listOf(show?.city, show?.state).filterNotNull().joinToString(", ").ifBlank { null },
            show?.starts_on?.let { "show ${fmtDay(it)}" },
            milesFrom?.let { "%.0f mi from you".format(it) },
        ).filterNotNull().joinToString(" · ")

        val ests = openPlace.mapNotNull { j -> quote(j)?.let { it.total.toInt() * 100 } }
        var estPay = 0L
        var estHrs = 0.0
        for (j in openPlace) {
            val q = quote(j) ?: continue
            val mins = bothMin(j) ?: continue
            // Gas amounts are left out of the pay because the text adds "+ gas" separately. Jobs
            // missing a quote or minutes are skipped for both pay and hours, so they do not skew
            // the rate.
            estPay += q.total - q.gas - q.pGas
            estHrs += mins / 60.0
        }
        // The rate is null when there are no hours or no pay, which avoids dividing by zero and
        // hides the rate. For example, 300 over 4.0 hours rounds to 75.
        val estRate: Long? = if (estHrs > 0 && estPay > 0) Math.round(estPay / estHrs) else null

        val zoned = openPlace.mapNotNull { it.zone?.name }.joinToString(", ")

        val lead = when {
            mine != null && openPlace.isNotEmpty() -> {
                val my = when {
                    mine.zone != null -> "Your job: zone ${mine.zone!!.name}"
                    mine.kind == "pickup" -> "Your pickup after the show"
                    else -> "Your job"
                }
                "$my · ${openPlace.size} more open" + (if (zoned.isNotBlank()) ": $zoned" else "")
            }
            mine != null -> when {
                mine.zone != null -> "Your job: zone ${mine.zone!!.name}"
                mine.kind == "pickup" -> "Your pickup after the show"
                else -> "Your job"
            }
            else -> if (open.size == 1) "1 job open" else "${open.size} jobs open"
        }
        // The hourly rate is shown only when no job of this show is held.
        val countSpan: CharSequence =
            if (mine == null && estRate != null) {
                val rateStr = "$$estRate"
                val tail = " · $rateStr an hour + gas"
                val full = lead + tail
                SpannableString(full).apply {
                    // The span starts 3 characters past the lead, skipping " · ", and covers the
                    // whole rate string including its "$". With the lead "2 jobs open" (11
                    // characters) and rateStr "$25", characters 14 to 17 are coloured.
                    setSpan(
                        ForegroundColorSpan(getColor(R.color.bk_green)),
                        lead.length + 3,
                        lead.length + 3 + rateStr.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
            } else {
                lead
            }
        sb.count.text = countSpan

        sb.line2.text = when {
            mine != null && mine.kind == "pickup" && mine.status == "active" && mine.stats != null -> {
                val st = mine.stats!!
                "${st.recovered + st.missing} of ${st.of} accounted for · ${st.recovered} back, ${st.missing} missing · ${usd(st.sign_cents)} earned" +
                    if (open.isNotEmpty()) " · ${open.size} more open" else ""
            }
            mine != null && mine.kind == "pickup" ->
                "${mine.sign_count} signs to pick up after the show" +
                    if (open.isNotEmpty()) " · ${open.size} more open" else ""
            mine != null -> {
                val st = mine.stats
                (if (st != null) "${st.placed} of ${mine.sign_count} placed · ${usd(st.cents)} earned"
                else "${mine.sign_count} signs") +
                    if (open.isNotEmpty()) " · ${open.size} more open" else ""
            }
            else -> buildList {
                if (openPlace.isNotEmpty()) {
                    // The sign count comes from the first open placement only.
                    val n = openPlace.first().sign_count
                    val earn = if (ests.isNotEmpty()) {
                        // A single amount is shown when every estimate is equal; otherwise it
                        // shows a min–max range.
                        val range = if (ests.min() == ests.max()) "$${Math.round(ests.min() / 100.0)}"
                            else "$${Math.round(ests.min() / 100.0)}–$${Math.round(ests.max() / 100.0)}"
                        " · earn up to $range a job"
                    } else {
                        ""
                    }
                    add("$n signs to put out and pick back up$earn")
                }
                if (openPick.isNotEmpty()) add("${openPick.size} pickup")
            }.joinToString(" · ").ifBlank {
                // Nothing open and nothing held: show the state of the finished jobs instead.
                val aw = g.firstOrNull { it.status == "complete" }
                val pd = g.firstOrNull { it.status == "paid" }
                when {
                    // A completed job takes precedence over a paid one in the same group.
                    aw != null -> "Done · awaiting office check"
                    pd != null -> "Paid"
                    else -> ""
                }
            }
        }

        sb.action.text = when {
            mine != null && openPlace.isNotEmpty() -> "My job + ${openPlace.size} open"
            mine != null -> "Open my job"
            open.size == 1 -> "See the job"
            else -> "See ${open.size} jobs"
        }
        sb.action.setOnClickListener {
            // The show id falls back to 0 when the show is missing.
            startActivity(Intent(this, JobsActivity::class.java).putExtra("show_id", show?.id ?: 0))
        }
        // Tapping anywhere on the card does the same as the button.
        sb.root.setOnClickListener { sb.action.performClick() }
        return sb
    }

    /**
     * Branch order sets precedence: paid first, then completed jobs, with owed money checked
     * before held money, then held jobs, then open ones.
     */
    private fun standing(j: JobOut): Standing {
        val mine = j.status in listOf("assigned", "active")
        val done = j.status in listOf("complete", "paid")
        val owed = j.payouts.filter { it.status == "owed" }.sumOf { it.cents }
        val held = j.payouts.filter { it.status == "held" }.sumOf { it.cents }
        val approved = j.qa_status == "approved"
        val label = when {
            j.status == "paid" -> "PAID"
            j.status == "complete" && approved && owed > 0 -> "APPROVED · $${Math.round(owed / 100.0)} READY FOR YOU"
            j.status == "complete" && approved && held > 0 -> "APPROVED · \$${Math.round(held / 100.0)} AFTER THE PICKUP"
            j.status == "complete" && approved -> "APPROVED"
            j.status == "complete" && j.qa_status == "held" -> "DONE · ON HOLD, ASK THE OFFICE"
            j.status == "complete" -> "DONE · AWAITING OFFICE CHECK"
            mine && j.kind == "pickup" -> "YOUR PICKUP"
            mine && j.status == "active" -> "YOUR JOB · IN PROGRESS"
            mine && !j.route_approved -> "YOUR JOB · ROUTE BEING CHECKED"
            mine -> "YOUR JOB · READY TO START"
            j.kind == "pickup" -> "OPEN PICKUP"
            else -> "OPEN JOB"
        }
        // Every job that is not done gets the OK colour, and so does a done job that is approved
        // with money owed.
        val okColor = (done && approved && owed > 0) || !done
        val color = when {
            (j.kind == "pickup" && !done) -> R.color.bk_redish
            mine -> R.color.bk_gold
            okColor -> R.color.bk_green
            else -> R.color.bk_muted
        }
        return Standing(label, color, owed, held, approved, done, mine)
    }

    private fun jobTitle(j: JobOut, zone: String?): String {
        val n = j.sign_count
        val kind = if (j.kind == "pickup") "Pick up" else "Place"
        // A zone wins when there is one. Otherwise a pickup gets no suffix and a placement falls
        // back to its id.
        val where = when {
            zone != null -> " · $zone zone"
            j.kind == "pickup" -> ""
            else -> " · job #${j.id}"
        }
        return "$kind $n signs$where"
    }

}
