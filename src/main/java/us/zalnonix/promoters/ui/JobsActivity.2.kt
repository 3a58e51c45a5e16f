package us.zalnonix.promoters.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.R
import us.zalnonix.promoters.databinding.ActivityJobsBinding
import us.zalnonix.promoters.net.Api
import us.zalnonix.promoters.net.JobOut
import us.zalnonix.promoters.net.JobPickupOut

class JobsActivity : AppCompatActivity() {
    companion object {
        @Volatile var jumpToMine = false
        @Volatile var welcomeClosed = false
    }

    lateinit var binding: ActivityJobsBinding
    var mineTab = false
    private var payoutReady = false
    private var payoutMethod = ""

    // ---- first-visit welcome for the full board ----
    private fun welcomeCard(jobs: List<JobOut>?) {
        // The welcome card belongs only on the home board, so it stays hidden on Your Jobs or once
        // it has been closed.
        if (!isHome() || mineTab || welcomeClosed) { binding.welcomeCard.visibility = View.GONE; return }
        // A null job list counts as nothing owed. Only payouts with status "owed" add up.
        val owedCents = jobs?.flatMap { it.payouts }?.filter { it.status == "owed" }?.sumOf { it.cents } ?: 0
        // Money is waiting: if no payout method is set up yet, the card asks for one.
        if (owedCents > 0) {
            lifecycleScope.launch {
                val po = withContext(Dispatchers.IO) { runCatching { Api(app.prefs).payout() }.getOrNull() }
                // The payout request finishes later, so the home-board check runs again in case
                // the tab changed meanwhile. A failed request gives null and leaves the card
                // alone.
                if (po != null && po.method.isBlank() && isHome() && !mineTab) {
                    // Integer division drops the cents, so 1999 shows as "$19".
                    binding.welcomeTitle.text = "\$${owedCents / 100} is waiting for you"
                    binding.welcomeText.text =
                        "Set up how you want to be paid — Stripe (bank or debit card) or PayPal — and the office can send it. It takes about two minutes."
                    binding.welcomeAction.visibility = View.VISIBLE
                    binding.welcomeAction.text = "Get paid"
                    binding.welcomeAction.setOnClickListener { PayoutSheet().show(supportFragmentManager, "payout") }
                    binding.welcomeCard.visibility = View.VISIBLE
                }
            }
        }
        // With no job list, a stored current job id above zero stands in for having a job.
        val busy = jobs?.any { it.status in listOf("assigned", "active") } ?: (app.prefs.currentJobId > 0)
        // A busy promoter with money owed keeps the card, so the payout prompt started above can
        // still appear.
        if (busy) { if (owedCents == 0) binding.welcomeCard.visibility = View.GONE; return }
        val first = app.prefs.promoterName.substringBefore(" ").ifBlank { "there" }
        val needLicense = app.prefs.config?.promoter?.license_ok == false
        val waiting = app.prefs.accountStatus == "applied"
        binding.welcomeTitle.text = if (waiting) "Welcome, $first — you're signed up" else "Welcome, $first — you're approved"
        binding.welcomeText.text = if (waiting)
            "The office reviews every new contractor before the first job, usually within a day." +
            (if (needLicense) " One thing they need from you first: a photo of the front and the back of your driver's license." else "") +
            "\n\nWhile you wait you can open any job on the board, see what it pays, look at its route map and run the simulator stop by stop. Taking a job unlocks the moment the office approves you — you'll get a notification."
        else
            "Pick a job from the board. Each one shows what it pays, its route map and a simulator you can run before you commit. " +
            "Tap Request this job on the one you want; it moves to Your Jobs and you start it from there — the map opens when you start."
        binding.welcomeAction.visibility = if (needLicense) View.VISIBLE else View.GONE
        binding.welcomeAction.setOnClickListener { startActivity(Intent(this, LicenseActivity::class.java)) }

        binding.welcomeCard.visibility = View.VISIBLE
    }

    // ---- tab styling ----
    private fun paintTabs() {
        listOf(binding.tabBoard to !mineTab, binding.tabMine to mineTab).forEach { (b, on) ->
            val btn = b as? MaterialButton ?: return@forEach
            btn.backgroundTintList = android.content.res.ColorStateList.valueOf(if (on) gold else Color.TRANSPARENT)
            btn.setTextColor(if (on) onGold else muted)
            btn.strokeColor = android.content.res.ColorStateList.valueOf(if (on) gold else getColor(R.color.bk_line))
            // This is a 1dp stroke converted to pixels for the screen density.
            btn.strokeWidth = (1 * resources.displayMetrics.density).toInt()
        }
    }

    override fun onNewIntent(intent: Intent) {
        // setIntent makes later getIntent calls see the new extras, not the launching ones.
        super.onNewIntent(intent); setIntent(intent)
        if (intent.getStringExtra("tab") == "mine") { mineTab = true; load() }
    }

    override fun onResume() {
        super.onResume()
        checkAccount(); BonusCheck.run(this)
        if (jumpToMine) {
            // Only an instance that can show the board takes the pending jump; any other closes.
            if (showId == 0 && jobId == 0) { jumpToMine = false; mineTab = true; load() } else finish()
        }
        else if (showId == 0 && ::binding.isInitialized && binding.list.childCount > 0) load()
    }

    // ---- formatting ----
    private fun toDollars(c: Int) = Math.round(c / 100.0)
    // Duration rounded to the nearest half hour, e.g. "about 1½ hours".
    private fun formatDuration(minutes: Double?): String? {
        if (minutes == null) return null
        // 75 minutes is 2.5 blocks, which rounds to 3, giving "about 1½ hours". 45 minutes rounds
        // to 2, giving "about 1 hour".
        val halves = Math.round(minutes / 30.0)             // 30-min blocks
        if (halves < 2) return "under an hour"
        val hours = halves / 2; val odd = halves % 2 == 1L
        val span = when { odd -> "${hours}½ hours"; hours == 1L -> "1 hour"; else -> "$hours hours" }
        return "about $span"
    }
    // Pay per hour; none under 30 minutes or without pay.
    private fun perHourNum(dollars: Long, minutes: Double?): Long? =
        if (minutes == null || minutes < 30.0 || dollars <= 0) null
        else Math.round(dollars / (minutes / 60.0))
    /**
     * For example, $40 over 90 minutes gives 40 / 1.5 ≈ 26.67, shown as "about $27 an hour".
     */
    private fun perHour(dollars: Long, minutes: Double?): String? =
        perHourNum(dollars, minutes)?.let { "about $${it} an hour" }
    private fun bothMin(j: JobOut): Double? {
        // The zone estimate is preferred, then the loop time. Both the zone and pickup times are
        // needed, otherwise this returns null.
        val z = j.zone?.est_minutes ?: j.zone?.loop_minutes ?: return null
        val p = j.pickup?.est_minutes ?: return null
        return z + p
    }
    private fun pickupQuote(p: JobPickupOut?): Long =
        if (p != null && p.est_cents > 0)
            /**
             * This uses the high pickup estimate when one is set. Each part is rounded to dollars
             * before summing, then the sum is capped at the pickup's cap.
             */
            minOf(toDollars(if (p.est_pickup_hi_cents > 0) p.est_pickup_hi_cents else p.est_pickup_cents) + toDollars(p.est_drive_cents) + toDollars(p.est_bonus_cents), toDollars(p.cap_cents)) else 0L
    private fun quote(j: JobOut): Quote? {
        val z = j.zone ?: return null
        if (z.est_cents <= 0) return null
        val s = z.est_sign_cents; val d = z.est_drive_cents; val b = z.est_bonus_cents
        // Each part is rounded separately before summing, then the sum is capped at the job cap.
        val placing = minOf(toDollars(s) + toDollars(d) + toDollars(b), toDollars(j.cap_cents))
        val p = j.pickup
        val ps = p?.est_pickup_cents ?: 0; val pd = p?.est_drive_cents ?: 0; val pb = p?.est_bonus_cents ?: 0
        // The pickup breakdown uses the low pickup estimate, while the pickup total comes from
        // pickupQuote.
        return Quote(toDollars(s), toDollars(d), toDollars(b), placing, toDollars(ps), toDollars(pd), toDollars(pb), pickupQuote(p), placing + pickupQuote(p))
    }
    fun fmtDay(iso: String?): String = iso?.let {
        // A null or unparseable time gives "?". Dates show in local time, like "Tue 3/5".
        runCatching { OffsetDateTime.parse(it).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("EEE M/d")) }.getOrNull()
    } ?: "?"
    fun dueDay(j: JobOut): String = fmtDay(j.due_by ?: j.window_end)
    private fun payoutLine(glance: Boolean = false): String {
        // One line on how the money gets sent; `glance` gives the shorter form without the period.
        if (payoutMethod.isBlank()) return if (glance) "Set up how you want to be paid and the office sends it"
            else "Set up how you want to be paid — Stripe or PayPal — and the office sends it."
        // The method's first letter is capitalised, so "paypal" becomes "Paypal".
        if (!payoutReady) return "Finish your ${payoutMethod.replaceFirstChar { it.uppercase() }} setup so the office can send it" + if (glance) "" else "."
        return "The office sends it by ${payoutMethod.replaceFirstChar { it.uppercase() }}" + if (glance) "" else "."
    }
}
