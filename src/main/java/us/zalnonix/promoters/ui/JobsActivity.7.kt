package us.zalnonix.promoters.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import us.zalnonix.promoters.R
import us.zalnonix.promoters.databinding.ActivityJobsBinding
import us.zalnonix.promoters.databinding.RowJobSummaryBinding
import us.zalnonix.promoters.net.JobOut

class JobsActivity : AppCompatActivity() {

    companion object {
        @Volatile var jumpToMine = false
        @Volatile var welcomeClosed = false
    }

    private lateinit var b: ActivityJobsBinding

    // Formats cents as a dollar string.
    private val usd: (Int) -> String = ::formatUsd

    /**
     * Sort key for a job: open jobs first, by soonest due time, then window end, then
     * window start (no time sorts last). Done jobs ("complete", "paid") come after,
     * newest finished first.
     */
    private fun whenKey(j: JobOut): Pair<Int, Long> {
        /** Epoch seconds of an ISO time, or null when missing or unparseable. */
        fun parseWhen(s: String?): Long? =
            s?.let { runCatching { java.time.OffsetDateTime.parse(it).toInstant().epochSecond }.getOrNull() }

        if (j.status in listOf("complete", "paid"))
            // Negated completion seconds put the newest finished job first (2000 → -2000 sorts
            // before 1000 → -1000); a missing completed_at gives 0, so it sorts after dated ones.
            return 1 to -(parseWhen(j.completed_at) ?: 0L)
        // An unparseable time counts as missing, so the next field is tried: due_by, then
        // window_end, then window_start.
        val soonest = parseWhen(j.due_by) ?: parseWhen(j.window_end) ?: parseWhen(j.window_start)
        // Long.MAX_VALUE puts open jobs with no usable time last among open jobs.
        return 0 to (soonest ?: Long.MAX_VALUE)
    }

    /**
     * Id breaks ties, so equal keys still give one fixed order.
     */
    private fun byWhen(list: List<JobOut>): List<JobOut> =
        list.sortedWith(compareBy({ whenKey(it).first }, { whenKey(it).second }, { it.id }))

    /** Short countdown: days and hours, hours and minutes, or minutes and seconds; never negative. */
    private fun countdown(d: java.time.Duration): String {
        // Negative durations show as "0 s".
        val s = d.seconds.coerceAtLeast(0)
        // Example: 90061 s is 1 d 1 h, and the remaining 61 s are dropped.
        val days = s / 86400; val hrs = (s % 86400) / 3600
        val min = (s % 3600) / 60; val sec = s % 60
        return when {
            days > 0 -> "$days d $hrs h"
            hrs > 0 -> "$hrs h $min m"
            min > 0 -> "$min m $sec s"
            else -> "$sec s"
        }
    }

    /** A number of minutes as a clean hour phrase: 135 → "2½ h", 240 → "4 h". */
    private fun hrsShort(minutes: Double?): String? {
        if (minutes == null) return null
        // Rounds to the nearest half hour: 135 min is 4.5, which rounds to 5 halves and reads "2½
        // h"; 44 min is 1 half.
        val halves = Math.round(minutes / 30.0) // half-hour steps
        // Anything under 45 minutes rounds below 2 halves and reads "under 1 h".
        if (halves < 2) return "under 1 h"
        val h = halves / 2; val f = halves % 2
        return "${if (f == 1L) "$h½" else "$h"} h"
    }

    /** Dollar amounts ("$1,500") in green + bold. */
    private fun greenMoney(text: String): CharSequence {
        val sp = android.text.SpannableString(text)
        // Only "$" with digits and commas matches, so "$1,500.50" colors just "$1,500"; range.last
        // is inclusive, so the end index is range.last + 1.
        Regex("""\$[0-9,]+""").findAll(text).forEach { m ->
            sp.setSpan(android.text.style.ForegroundColorSpan(getColor(R.color.bk_green)),
                m.range.first, m.range.last + 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sp.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                m.range.first, m.range.last + 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return sp
    }

    /** Total hours with a capital first letter and " all together"; null when there are no minutes. */
    private fun totalHours(minutes: Double?): String? =
        hrs(minutes)?.replaceFirstChar { it.uppercase() }?.plus(" all together")

    /** One summary row for a job: status, action button, title, time and pay lines. */
    private fun summaryRow(
        j: JobOut,
        withShow: Boolean = false,
        zoneNames: Map<Int,String> = emptyMap(),
    ): RowJobSummaryBinding {
        // attachToRoot is false: b.list supplies layout params only, and the caller adds the row.
        val r = RowJobSummaryBinding.inflate(layoutInflater, b.list, false)
        val mine = j.status in listOf("assigned", "active")
        val showName = if (withShow) (j.show?.name?.let { "$it · " } ?: "") else ""
        val z = j.zone; val p = j.pickup
        val q = quote(j)
        val placeMin = z?.est_minutes ?: z?.loop_minutes
        // Pickup minutes: the job's own pickup, else its pickup quote.
        val pickMin = p?.est_minutes ?: j.pickup_quote?.est_minutes
        // Without a zone, the parent job's zone name is used.
        val zoneName = z?.name ?: j.parent_job_id?.let { zoneNames[it] }

        val done = j.status in listOf("complete", "paid")
        // One standing for the label, the color and the action button.
        val sd = standing(j)
        val owed = sd.owed; val heldBack = sd.heldBack; val approved = sd.approved

        r.status.text = sd.text
        r.status.setTextColor(getColor(sd.color))

        // Open pickups: the status line keeps ticking against the pickup window.
        if (j.kind == "pickup" && !done) {
            // Captured once, so each tick rebuilds from the original label instead of appending to
            // the last one.
            val base = r.status.text.toString()
            val start = j.window_start?.let {
                runCatching { java.time.OffsetDateTime.parse(it).toInstant() }.getOrNull() }
            val end = j.window_end?.let {
                runCatching { java.time.OffsetDateTime.parse(it).toInstant() }.getOrNull() }
            val tick = object : Runnable {
                override fun run() {
                    // Ends the 30-second loop once the activity is going away.
                    if (isDestroyed || isFinishing) return
                    val now = java.time.Instant.now()
                    val due = end ?: start
                    r.status.text = when {
                        due == null -> base
                        start == null || now.isBefore(start) -> {
                            val mins = java.time.Duration.between(now, due)
                                .toMinutes().coerceAtLeast(0)
                            // Under 120 minutes shows minutes only; 150 shows "2 h 30 m".
                            val span = if (mins < 120) "$mins m" else "${mins / 60} h ${mins % 60} m"
                            "$base · due in $span"
                        }
                        // start is non-null here because the branch above takes a null start.
                        // Lateness counts from the window start.
                        end != null && now.isAfter(end) ->
                            "$base · LATE — ${countdown(java.time.Duration.between(start, now))}"
                        else ->
                            "$base · LATE"
                    }
                    // The row view reposts this runnable, so the label refreshes every 30 seconds.
                    r.root.postDelayed(this, 30_000)
                }
            }
            // The first run is direct, so the label is set before the row is shown.
            tick.run()
        }

        // Approved and owed: the button reads "Get paid" and asks for the payout.
        val cashable = j.status == "complete" && approved && owed > 0
        if (cashable) {
            r.action.backgroundTintList = android.content.res.ColorStateList.valueOf(getColor(R.color.bk_green))
            r.action.setTextColor(getColor(R.color.bk_on_gold))
        }
        r.action.text = when {
            cashable -> "Get paid"
            done -> "Open"
            mine -> if (j.status == "active") "Continue my job" else "Open my job"
            else -> "See the pay & request it"
        }

        if (j.kind == "pickup") {
            // Pickup pay from the pickup quote; gas comes off for the per-hour.
            val pq = j.pickup_quote
            val pickTotal = pickupQuote(pq)
            // Written as this.r because the local row binding r shadows the member.
            val pickGas = this.r(pq?.est_drive_cents ?: 0)
            r.title.text = "${showName}Pick up ${j.sign_count} signs" + if (zoneName != null) " · $zoneName zone" else ""
            r.line1.text = listOfNotNull(
                pq?.loop_miles?.takeIf { it > 0 }?.let { "${it.toInt()} mi" },
                hrsShort(pickMin)?.let { "about $it" },
            ).joinToString(" · ")
            val sc = j.sign_count
            r.line2.text = greenMoney(
                if (pickTotal > 0) "Earn up to $$pickTotal picking $sc signs back up"
                else "$sc signs to pick back up")
            if (pickTotal > 0) {
                r.totalBox.visibility = View.VISIBLE
                r.total.text = "$$pickTotal"
                r.totalLbl.text = "up to, pickup"
            }
            totalHours(pickMin)?.let {
                r.hours.visibility = View.VISIBLE; r.hours.text = it
                r.hours.setTextColor(getColor(R.color.bk_green))
            }
            perHourNum(pickTotal - pickGas, pickMin)?.let {
                r.hourly.visibility = View.VISIBLE; r.hourlyNum.text = "$$it"
            }
        } else {
            // With no zone name, the title ends with the job number.
            r.title.text = "${showName}Place ${j.sign_count} signs" + if (zoneName != null) " · $zoneName zone" else " · job #${j.id}"
            val put = hrsShort(placeMin)?.let { "$it to put out" }
            val get = hrsShort(pickMin)?.let { "$it to pick up" }
            val autoTime = listOfNotNull(put, get).joinToString(", ")
            // ifBlank { null } drops an empty time part, so no stray " · " is shown.
            r.line1.text = listOfNotNull(z?.loop_miles?.let { "${it.toInt()} mi route" }, autoTime.ifBlank { null }).joinToString(" · ")
            if (q != null && q.total > 0) {
                r.totalBox.visibility = View.VISIBLE
                r.total.text = "$${q.total}"
                r.totalLbl.text = if (q.pickup > 0) "up to, whole job" else "up to, placing"
            }
            // "Paid twice" only when the quote includes a pickup.
            r.line2.text = greenMoney(when {
                mine && j.stats != null ->
                    "${j.stats!!.placed} of ${j.sign_count} placed · ${usd(j.stats!!.cents)} earned so far"
                q != null && q.pickup > 0 ->
                    "Paid twice: up to $${q.placing} to put out ${j.sign_count} signs, " +
                        "then up to $${q.pickup} to pick them up"
                q != null -> "Up to $${q.placing} to put out ${j.sign_count} signs"
                else -> "${j.sign_count} signs"
            })
            // With a pickup, total hours cover both walks.
            totalHours(if (p != null) bothMin(j) else placeMin)?.let {
                r.hours.visibility = View.VISIBLE; r.hours.text = it
                r.hours.setTextColor(getColor(R.color.bk_green))
            }
            // Per-hour with gas taken off the top.
            val ph =
                if (q != null)
                    // The whole-job per-hour needs both a pickup and a positive estimated total.
                    // Otherwise only placing counts.
                    if (p != null && j.est_total_cents > 0)
                        perHourNum(q.total - q.gas - q.pGas, bothMin(j))
                    else perHourNum(q.placing - q.gas, placeMin)
                else null
            ph?.let {
                r.hourly.visibility = View.VISIBLE; r.hourlyNum.text = "$$it"
            }
        }

        // Pickups load under their parent job's id.
        val aid = if (j.kind == "pickup") (j.parent_job_id ?: j.id) else j.id
        // lifecycleScope cancels this load when the activity is destroyed.
        if (z != null || j.kind == "pickup") lifecycleScope.launch { loadSummaryRow(aid, r, this@JobsActivity) }

        // Finished jobs show their pay state on line 2.
        if (done) r.line2.text = when {
            j.status == "paid" -> "Paid"
            approved && owed > 0 -> payoutLine(true)
            approved -> "Approved by the office" +
                if (heldBack > 0) " · the rest comes after the pickup" else ""
            j.qa_status == "held" -> "On hold — ask the office in Chat"
            else -> "Done · awaiting office check"
        }

        r.root.setOnClickListener {
            startActivity(android.content.Intent(this, JobsActivity::class.java).putExtra("job_id", j.id))
        }
        r.action.setOnClickListener {
            when {
                // Same test as cashable, so a tap pays out only when the button reads "Get paid".
                j.status == "complete" && approved && owed > 0 -> getPaidTap(owed, heldBack)
                else -> r.root.performClick()
            }
        }
        return r
    }
}
