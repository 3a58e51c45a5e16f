/*
 * Shows the contractor jobs screen in one of three modes, chosen by the launching intent: a home
 * board with Job Board and Your Jobs tabs (no show_id or job_id), a list for one show (show_id),
 * or a detail card for one job (job_id). load() fetches the payout state and the job list off the
 * main thread, then rebuilds b.list from showRow, summaryRow or row bindings. The payoutMethod and
 * payoutReady values set there feed the pay notes and the Get paid dialog. Taking or starting a
 * job runs a chain of gates: compass, license, agreement, permissions, route approval and time
 * window. Each gate returns false while its dialog is up, and some re-enter the same method once
 * the user acts. quote() and standing() turn a JobOut's cent fields into the dollar figures and
 * status labels the rows show, and two top-level helpers turn a refused session into a sign-out.
 */
package us.zalnonix.promoters.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.Compass
import us.zalnonix.promoters.R
import us.zalnonix.promoters.ScreenMirror
import us.zalnonix.promoters.databinding.ActivityJobsBinding
import us.zalnonix.promoters.databinding.RowJobBinding
import us.zalnonix.promoters.databinding.RowJobSummaryBinding
import us.zalnonix.promoters.databinding.RowPayBinding
import us.zalnonix.promoters.databinding.RowPayBoxBinding
import us.zalnonix.promoters.databinding.RowShowBinding
import us.zalnonix.promoters.databinding.RowStatBinding
import us.zalnonix.promoters.location.LocationService
import us.zalnonix.promoters.net.ApiException
import us.zalnonix.promoters.net.ConfigOut
import us.zalnonix.promoters.net.JobOut
import us.zalnonix.promoters.net.JobPickupOut
import us.zalnonix.promoters.sync.ChatService

class JobsActivity : AppCompatActivity() {
    companion object {
        /**
         * Set from outside this screen to ask the board to show Your Jobs. onResume clears it only
         * in an instance with no show or job id; any other instance finishes with the flag still
         * set, so each one closes in turn until a board instance takes it.
         */
        @JvmStatic @Volatile var jumpToMine = false
        // Whether the welcome card was closed in this process; resets when the process dies.
        @JvmStatic @Volatile var welcomeClosed = false
    }

    /**
     * View binding of the whole screen, set first in onCreate. onResume checks ::b.isInitialized
     * before reading the list through it.
     */
    lateinit var b: ActivityJobsBinding

    val app: App get() = App.instance
    var mineTab = false  // which sub-tab is showing: the board or the promoter's own jobs
    /**
     * Whether the payout method can receive money, as last reported by loadPayout in load().
     * payoutLine, the done-card note and getPaidTap all read it.
     */
    private var payoutReady = false
    /**
     * Formats cents as dollars with thousands separators and two decimals, e.g. 123450 →
     * "$1,234.50".
     */
    private val usd: (Int) -> String = { "\$%,.2f".format(it / 100.0) }

    /**
     * Ids from the launching intent, 0 when the extra is absent. Being lazy, each is read once on
     * first use and then stays fixed for this instance.
     */
    val showId by lazy { intent.getIntExtra("show_id", 0) }
    val jobId by lazy { intent.getIntExtra("job_id", 0) }
    /**
     * Colors are resolved once on first use; paintTabs reads all three.
     */
    private val gold by lazy { getColor(R.color.bk_gold) }
    private val onGold by lazy { getColor(R.color.bk_on_gold) }
    private val muted by lazy { getColor(R.color.bk_muted) }
    /**
     * Payout method name from loadPayout, blank when none is set up. It is capitalised for display
     * and compared with "stripe" in getPaidTap.
     */
    private var payoutMethod = ""
    /**
     * True only on a contractor's top-level board, with no show or job deep link. It gates the
     * account check, the welcome card, and the account and chat buttons.
     */
    private val isHome get() = showId == 0 && jobId == 0 && app.prefs.isContractor
    // "Start job" needs GPS (guided walk + logged stops), the camera (circle photo) and
    // notifications (office messages), asked for together.
    private var afterPerms: (() -> Unit)? = null
    /**
     * Receives the grant map for the permissions permGate asked for. If all were granted, the
     * stored callback runs once. Otherwise the missing ones are named in a dialog that can open
     * this app's settings page. afterPerms is cleared on both paths, so a later grant can't replay
     * an old start.
     */
    private val permLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { got ->
        val missing = got.filterValues { !it }.keys
        if (missing.isEmpty()) { afterPerms?.invoke(); afterPerms = null; return@registerForActivityResult }
        // Permission names are matched by substring, e.g. ACCESS_FINE_LOCATION → "location" and
        // POST_NOTIFICATIONS → "notifications". Several missing ones are joined with commas.
        val want = missing.joinToString(", ") { p -> when {
            p.contains("LOCATION") -> "location"; p.contains("CAMERA") -> "the camera"
            p.contains("NOTIFICATION") -> "notifications"; else -> "its permission"
        } }
        val dlg = MaterialAlertDialogBuilder(this)
            .setTitle("Before you start")
            .setMessage("A job needs $want turned on: location to guide you dot to dot and prove each sign, the camera for the circle photo, and notifications so the office can reach you on the road.\n\nTurn them on in Settings → Apps → Acme Crew → Permissions, then tap Start job again.")
            .setPositiveButton("Open settings") { _, _ ->
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")
                    )
                )
            }
            .setNegativeButton("Not now", null)
            .show()
        // As with the other dialogs on this screen, the shown dialog is handed to
        // ScreenMirror.track.
        ScreenMirror.track(dlg)
        afterPerms = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must be set before anything below touches b, including ViewAs.banner and
        // load().
        b = ActivityJobsBinding.inflate(layoutInflater); setContentView(b.root)
        ViewAs.banner(this)

        // The "tab" extra picks the starting sub-tab; any value other than "mine", or none, opens
        // the Job Board.
        mineTab = intent.getStringExtra("tab") == "mine"
        // Show and job screens are detail views, so a back button replaces the tab bar.
        if (showId != 0 || jobId != 0) {
            b.back.visibility = View.VISIBLE
            b.back.setOnClickListener { finish() }
            b.tabs.visibility = View.GONE
        }
        // A single-job screen labels its back button as a return to the jobs list.
        if (jobId != 0) b.back.text = "‹ Jobs"
        // A tab tap only flips mineTab and reloads; load() repaints the tabs itself on the home
        // board.
        b.tabBoard.setOnClickListener { mineTab = false; load() }
        b.tabMine.setOnClickListener { mineTab = true; load() }

        // Account, chat, the welcome close button, the notification request and the chat service
        // are set up only on the contractor's home board.
        if (isHome) {
            b.me.visibility = View.VISIBLE; b.chat.visibility = View.VISIBLE
            b.me.setOnClickListener { AccountSheet().show(supportFragmentManager, "account") }
            b.chat.setOnClickListener {
                startActivity(Intent(this, ChatActivity::class.java))
            }
            // Closing the card sets the process-wide flag, so later loads in this process keep the
            // card hidden. checkAccount clears the flag again when the account status changes.
            b.welcomeClose.setOnClickListener { welcomeClosed = true; b.welcomeCard.visibility = View.GONE }
            // Notifications need a runtime permission on Android 13+.
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Asked on the home board so office messages can show before any job starts.
                // permGate asks again at Start job if it is still missing.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7103)
            }
            ChatService.start(this)
        }
        // First fill of the list. onResume reloads only once the list has rows, so the resume
        // right after onCreate normally leaves this load alone.
        load()
    }

    /**
     * setIntent makes later getIntent calls see this newer intent. Only a "mine" tab extra acts
     * here: it switches to Your Jobs and reloads.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent); setIntent(intent)
        if (intent.getStringExtra("tab") == "mine") { mineTab = true; load() }
    }

    override fun onResume() {
        super.onResume()
        checkAccount(); BonusCheck.run(this)
        // Each resume refreshes the account (home board only) and runs BonusCheck. A pending jump
        // to Your Jobs is consumed only by an instance with no show or job id. Without a jump, a
        // screen with no show id reloads on return, but only once its list already has rows.
        if (jumpToMine) {
            // Only an instance that can show the board takes the pending jump; any other closes.
            if (showId == 0 && jobId == 0) { jumpToMine = false; mineTab = true; load() } else finish()
        }
        else if (showId == 0 && ::b.isInitialized && b.list.childCount > 0) load()
    }

    // Refreshes the account config and reacts to sign-out, suspension or a status change.
    private fun checkAccount() {
        // Runs only on the home board.
        if (!isHome) return
        lifecycleScope.launch {
            // fetchConfig runs on the IO dispatcher, and any failure lands in getOrElse. Only a
            // refused session signs out; any other failure keeps the stored config and ends
            // quietly.
            val cfg: ConfigOut = runCatching { withContext(Dispatchers.IO) { fetchConfig(this@JobsActivity) } }
                .getOrElse {
                    // Session no longer valid or account paused: sign out, say why and go to sign-in.
                    it.sessionRefused()?.let { r -> signOutRefused(r) }
                    return@launch
                }
            // The old status is read before the new config is stored, so a change can be noticed
            // below.
            val wasStatus = app.prefs.accountStatus
            app.prefs.config = cfg
            // Updater.gate returning true ends the check here, before the suspension and status
            // checks run.
            if (Updater.gate(this@JobsActivity)) return@launch
            // A suspended account goes straight to the Waiting screen.
            if (app.prefs.accountStatus == "suspended") {
                startActivity(Intent(this@JobsActivity, WaitingActivity::class.java))
                finish(); return@launch
            }
            // Status changed: reload the board; otherwise just rebuild the welcome card.
            if (wasStatus != app.prefs.accountStatus) { welcomeClosed = false; load() } else welcomeCard(null)
        }
    }

    fun load() {
        // Shown until the coroutine replaces it with a heading and rows, or with an error line.
        b.status.text = "Loading…"
        lifecycleScope.launch {
            // Payout state is fetched before the jobs, so the rows built below see the current
            // payoutMethod and payoutReady. A null result keeps the previous values.
            val p = withContext(Dispatchers.IO) { loadPayout(this@JobsActivity) }
            if (p != null) { payoutMethod = p.method; payoutReady = p.ready }
            // The last known location, possibly null, is passed to fetchJobs with the request.
            val me = LocationService.latest.value
            // runCatching keeps any failure so its ApiException code can be shown below.
            val out = runCatching { withContext(Dispatchers.IO) { fetchJobs(this@JobsActivity, me) } }
            // A failed fetch, or a reply without a job list, still refreshes the welcome card with
            // no jobs before the error line is set.
            val jobs = out.getOrNull()?.jobs ?: run {
                // An account still awaiting approval gets its own message instead of a network error.
                welcomeCard(null)
                // Error text by case: an ApiException with message "awaiting_approval" gets the
                // approval line; any other ApiException shows its code, e.g. "Couldn't load jobs
                // (500)."; anything else gets the can't-reach line.
                b.status.text = (out.exceptionOrNull() as? ApiException)?.let {
                    if (it.message == "awaiting_approval") "The office hasn't approved your account yet."
                    else "Couldn't load jobs (${it.code})."
                } ?: "Can't reach the office right now."
                return@launch
            }
            // The list is cleared only after a successful fetch, so a failed reload leaves the
            // previous rows on screen.
            b.list.removeAllViews()
            // Deep link to a single job.
            if (jobId != 0) {
                // The job is looked up in the same list the board gets. A job missing from it gets
                // a "not on the board" line and no row.
                val j = jobs.find { it.id == jobId }
                // A job without its own zone takes the zone name of its parent job.
                b.heading.text = j?.let { jobTitle(it, it.zone?.name ?: it.parent_job_id?.let { pid -> jobs.find { jj -> jj.id == pid }?.zone?.name }) } ?: "Job"
                // The hint about the map appears only for an unfinished job with its own zone;
                // every other case leaves the summary blank.
                b.summary.text = when {
                    j == null -> ""
                    j.status in listOf("complete", "paid") -> ""
                    j.zone != null -> "Tap the map to zoom in on the route. Place the signs on the yellow dots and you get full pay."
                    else -> ""
                }
                b.status.text = if (j == null) "That job isn't on the board any more." else ""
                // The map passed to row() links each job id to its zone name, so a pickup can
                // borrow its parent's zone for its title.
                if (j != null) b.list.addView(row(j, jobs.mapNotNull { jj -> jj.zone?.name?.let { jj.id to it } }.toMap()).root)
                // markJobViewed runs only for jobs still "open". It starts after the row is added and is
                // a child of this lifecycleScope job, so it is cancelled along with it.
                if (j != null && j.status == "open") launch(Dispatchers.IO) { markJobViewed(this@JobsActivity, j) }
                return@launch
            }
            // Deep link to one show: only that show's jobs.
            if (showId != 0) {
                // The heading and summary come from the first matching job's show. With no match,
                // the heading falls back to "Jobs" and the summary is blank.
                val mine = jobs.filter { it.show?.id == showId }
                val show = mine.firstOrNull()?.show
                b.heading.text = show?.name ?: "Jobs"
                // Where and when the show runs.
                b.summary.text = show?.let {
                    // Blank parts are dropped before joining, e.g. venue "Hall A", blank address,
                    // city "Springfield", state "IL" → "Hall A · Springfield, IL".
                    listOfNotNull(
                        it.venue.ifBlank { null },
                        it.address.ifBlank { null },
                        listOfNotNull(it.city.ifBlank { null }, it.state.ifBlank { null }).joinToString(", ").ifBlank { null },
                    ).joinToString(" · ") + "\nShow ${fmtDay(it.starts_on)} – ${fmtDay(it.ends_on)}. " +
                        "Each job is 100 signs on its own route. Tap one for the full pay breakdown and the map."
                } ?: ""
                b.status.text = if (mine.isEmpty()) "No jobs left for this show." else ""
                // Built from every job, not only this show's, so a pickup finds its parent's zone
                // name.
                val zoneNames = jobs.mapNotNull { jj -> jj.zone?.name?.let { jj.id to it } }.toMap()
                // byWhen puts open jobs first by soonest deadline, then finished ones newest
                // first.
                byWhen(mine).forEach { b.list.addView(summaryRow(it, zoneNames = zoneNames).root) }
                return@launch
            }
            // From here on this is the home board: tabs repainted, welcome and referral cards
            // refreshed, then the rows of the chosen tab.
            paintTabs()
            welcomeCard(jobs)
            referralCard()
            if (mineTab) {
                // A pickup whose parent job is also in the list is not a row of its own.
                // A completed placement is shown as its pickup while that pickup is
                // assigned, active, complete or paid.
                val mineFromServer = jobs.filter {
                    it.status in listOf("assigned", "active", "complete", "paid")
                }
                // Pickups keyed by parent id. If two pickups share a parent, associateBy keeps the
                // last one.
                val pickupByParent = mineFromServer
                    .filter { it.kind == "pickup" && it.parent_job_id != null }
                    .associateBy { it.parent_job_id!! }
                // E.g. placement #10 "complete" with pickup #11 "assigned": #11 is dropped as its
                // own row because #10 is present, then #10 is swapped for #11, so one row shows
                // the pickup. While #10 is still "active", #11 stays hidden and #10 shows.
                val mine = byWhen(
                    mineFromServer
                        .filterNot { it.kind == "pickup" && it.parent_job_id != null &&
                            mineFromServer.any { p -> p.id == it.parent_job_id } }
                        .map { j ->
                            if (j.kind == "placement" && j.status in listOf("complete", "paid")) {
                                pickupByParent[j.id]
                                    ?.takeIf { it.status in listOf("assigned", "active", "complete", "paid") }
                                    ?: j
                            } else j
                        }
                )
                b.heading.text = "Your Jobs"
                b.summary.text = if (mine.isEmpty()) "You haven't taken a job yet. Pick one from the Job Board and it shows up here." else "The jobs you've taken. Tap one to open it, then Start job when you're ready to go."
                b.status.text = ""
                // withShow = true prefixes each title with its show name, since this tab mixes
                // jobs from several shows.
                mine.forEach {
                    b.list.addView(summaryRow(it, true).root)
                }
            } else {
                b.heading.text = "Job Board"
                b.summary.text = "Each job is 100 signs on one route: put them out before the show, pick them back up after. Paid twice, plus gas money and a bonus. Tap a job to see the pay and take it."
                b.status.text = if (jobs.isEmpty()) "No jobs posted right now — check back soon." else ""
                // Zone names of every job, so a pickup can take its parent's zone. Jobs without a
                // show share group 0. Groups are ordered by minWhenRank, then minWhenTime, and
                // showRow gets the full group, including finished jobs the rows below leave out.
                val zoneNames = jobs.mapNotNull { it.zone?.name?.let { n -> it.id to n } }.toMap()
                // Jobs are grouped under one header per show.
                jobs.groupBy { it.show?.id ?: 0 }
                    .values
                    .sortedWith(compareBy({ minWhenRank(it) }, { minWhenTime(it) }))
                    .forEach { g ->
                        b.list.addView(showRow(g).root)
                        // Completed or paid jobs other than placements drop off the Board.
                        byWhen(g.filterNot {
                            it.status in listOf("complete", "paid") && it.kind != "placement"
                        })
                            .forEach { b.list.addView(summaryRow(it, zoneNames = zoneNames).root) }
                    }
            }
        }
    }

    // ---- first-visit welcome for the full board ----
    private fun welcomeCard(jobs: List<JobOut>?) {
        // The card is hidden off the home board, on Your Jobs, or once closed in this process.
        if (!isHome || mineTab || welcomeClosed) { b.welcomeCard.visibility = View.GONE; return }
        // Owed payouts across all jobs, in cents; a null list (failed load) counts as 0.
        val owedCents = jobs?.flatMap { it.payouts }?.filter { it.status == "owed" }?.sumOf { it.cents } ?: 0
        // Money is waiting: if no payout method is set up yet, the card asks for one.
        if (owedCents > 0) {
            // Finishes after this method has returned and set the card up. When it finds no payout
            // method, it rewrites the title, text and button, so the money prompt replaces the
            // welcome copy.
            lifecycleScope.launch {
                val po = withContext(Dispatchers.IO) { WelcomePayoutLoader(this@JobsActivity).load() }
                // isHome and mineTab are checked again because the tab may have switched while the
                // loader ran.
                if (po != null && po.method.isBlank() && isHome && !mineTab) {
                    // Whole dollars by integer division, e.g. 2599 cents → "$25".
                    b.welcomeTitle.text = "\$${owedCents / 100} is waiting for you"
                    b.welcomeText.text =
                        "Set up how you want to be paid — Stripe (bank or debit card) or PayPal — and the office can send it. It takes about two minutes."
                    b.welcomeAction.visibility = View.VISIBLE
                    b.welcomeAction.text = "Get paid"
                    b.welcomeAction.setOnClickListener { PayoutSheet().show(supportFragmentManager, "payout") }
                    b.welcomeCard.visibility = View.VISIBLE
                }
            }
        }
        // With no job list, a stored current job id stands in for an assigned or active job.
        val busy = jobs?.any { it.status in listOf("assigned", "active") } ?: (app.prefs.currentJobId > 0)
        // A contractor with a job under way gets no welcome. If money is owed, the card is left as
        // it is so the coroutine above can fill it.
        if (busy) { if (owedCents == 0) b.welcomeCard.visibility = View.GONE; return }
        // First word of the stored name, or "there" when it is blank.
        val first = app.prefs.promoterName.substringBefore(" ").ifBlank { "there" }
        // Only an explicit false asks for the license; a missing config or flag does not.
        val needLicense = app.prefs.config?.promoter?.license_ok == false
        // Status "applied" gets the waiting copy; any other status gets the approved copy.
        val waiting = app.prefs.accountStatus == "applied"
        b.welcomeTitle.text = if (waiting) "Welcome, $first — you're signed up" else "Welcome, $first — you're approved"
        b.welcomeText.text = if (waiting)
            "The office reviews every new contractor before the first job, usually within a day." +
            (if (needLicense) " One thing they need from you first: a photo of the front and the back of your driver's license." else "") +
            "\n\nWhile you wait you can open any job on the board, see what it pays, look at its route map and run the simulator stop by stop. Taking a job unlocks the moment the office approves you — you'll get a notification."
        else
            "Pick a job from the board. Each one shows what it pays, its route map and a simulator you can run before you commit. " +
            "Tap Request this job on the one you want; it moves to Your Jobs and you start it from there — the map opens when you start."
        // The button leads to LicenseActivity and shows only while the license is needed; its
        // listener is set either way.
        b.welcomeAction.visibility = if (needLicense) View.VISIBLE else View.GONE
        b.welcomeAction.setOnClickListener { startActivity(Intent(this, LicenseActivity::class.java)) }

        b.welcomeCard.visibility = View.VISIBLE
    }

    /**
     * Shows the referral card with the promoter's code, tally and share link when the account is
     * approved and has a referral link; hides it otherwise.
     */
    private fun referralCard() {
        val p = App.instance.prefs.config?.promoter
        val ref = p?.referral
        if (p == null || ref == null || ref.link.isBlank() || p.account_status != "approved") {
            b.referralCard.visibility = android.view.View.GONE
            return
        }
        // Bonus from scoring key "referral_bonus_cents", written in whole dollars with no
        // decimals; "$25" when the config or key is missing.
        val amount = App.instance.prefs.config?.scoring?.get("referral_bonus_cents")
            ?.let { String.format("$%.0f", it / 100) } ?: "$25"
        // Only counts above zero are listed, joined with " · ", e.g. "3 signed up · 1 finished ·
        // $25 earned". When all are zero there is no progress line.
        val progress = listOfNotNull(
            ref.signed_up?.takeIf { it > 0 }?.let { "$it signed up" },
            ref.finished?.takeIf { it > 0 }?.let { "$it finished" },
            ref.earned_cents?.takeIf { it > 0 }?.let { String.format("$%.0f earned", it / 100.0) },
        ).joinToString(" · ")
        b.referralText.text =
            "Know someone with their own vehicle? Earn $amount when they finish their first route." +
            "\nYour code: ${ref.code}" + if (progress.isNotBlank()) "\n$progress" else ""
        b.referralCard.visibility = android.view.View.VISIBLE

        // Text for the share sheet; it ends with the referral link.
        val sharePhrase = "I'm putting out yard signs for Northfield Events' gun shows with their app — " +
            "one driving day in your own vehicle, up to \$500 a route plus gas money and a bonus. " +
            "You need an Android phone, a driver's license and your own vehicle. " +
            "Sign up with my link and you're set: ${ref.link}"

        // Opens the system chooser with a plain-text send intent carrying the text and a subject.
        b.referralShare.setOnClickListener {
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, sharePhrase)
                putExtra(Intent.EXTRA_SUBJECT, "Yard sign gig — Northfield Crew")
            }, "Share your link"))
        }
        // A long press on the card copies the bare link; returning true marks the press as
        // handled.
        b.referralCard.setOnLongClickListener {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("referral link", ref.link))
            Toast.makeText(this, "Link copied", Toast.LENGTH_SHORT).show()
            true
        }
    }

    // ---- tab styling ----
    private fun paintTabs() {
        // The selected tab gets a gold fill, on-gold text and a gold stroke. The other gets a
        // transparent fill, muted text and a line-colored stroke.
        listOf(b.tabBoard to !mineTab, b.tabMine to mineTab).forEach { (btn, on) ->
            btn.backgroundTintList = android.content.res.ColorStateList.valueOf(if (on) gold else Color.TRANSPARENT)
            btn.setTextColor(if (on) onGold else muted)
            btn.strokeColor = android.content.res.ColorStateList.valueOf(if (on) gold else getColor(R.color.bk_line))
            // A 1 dp stroke converted to pixels and truncated, e.g. density 2.75 → 2 px.
            btn.strokeWidth = (1 * resources.displayMetrics.density).toInt()
        }
    }

    /**
     * Builds the plain header row that sits above one show's jobs: show name, place, date and the
     * distance to the nearest job, with the row's other parts hidden.
     */
    private fun showHeader(g: List<JobOut>): RowShowBinding {
        // Inflated against b.list for its layout params but not attached; the caller adds it.
        val sb = RowShowBinding.inflate(layoutInflater, b.list, false)
        val show = g.first().show
        // Distance to the nearest job of the group; null when no job has one.
        val near = g.mapNotNull { it.miles }.minOrNull()
        sb.title.text = show?.name ?: "Show"
        sb.line1.text = listOfNotNull(
            listOfNotNull(show?.city, show?.state).joinToString(", ").ifBlank { null },
            show?.starts_on?.let { "show ${fmtDay(it)}" },
            near?.let { String.format("%.0f mi from you", it) },
        ).joinToString(" · ")
        // Count, second line and action are hidden, and the card background and padding are
        // removed, leaving a plain header.
        sb.count.visibility = android.view.View.GONE
        sb.line2.visibility = android.view.View.GONE
        sb.action.visibility = android.view.View.GONE
        sb.root.setBackgroundResource(0)
        sb.root.setPadding(0, 0, 0, 0)
        return sb
    }

    // One card for a show, built from all of its jobs.
    private fun showRow(g: List<JobOut>): RowShowBinding {
        val sb = RowShowBinding.inflate(layoutInflater, b.list, false)
        val show = g.first().show
        // The first assigned or active job in the group counts as the contractor's own.
        val mine = g.firstOrNull { it.status in listOf("assigned", "active") }
        val open = g.filter { it.status == "open" }
        val openPlace = open.filter { it.kind == "placement" }
        val openPick = open.filter { it.kind == "pickup" }
        val milesFrom = g.mapNotNull { it.miles }.minOrNull()

        // The title carries a " · YOUR JOB" suffix when the contractor holds a job in this show.
        sb.title.text = (show?.name ?: "Show") + if (mine != null) " · YOUR JOB" else ""
        sb.line1.text = listOf(
            listOf(show?.city, show?.state).filterNotNull().joinToString(", ").ifBlank { null },
            show?.starts_on?.let { "show ${fmtDay(it)}" },
            milesFrom?.let { "%.0f mi from you".format(it) },
        ).filterNotNull().joinToString(" · ")

        // Each quote total is in dollars, so multiplying by 100 gives cents for the earn-up-to
        // range below. Jobs with no quote drop out.
        val ests = openPlace.mapNotNull { j -> quote(j)?.let { it.total.toInt() * 100 } }
        var estPay = 0L
        var estHrs = 0.0
        // Estimated hourly rate over the open placements: each adds its quote total less placing
        // and pickup gas, plus its combined placement and pickup minutes. Jobs lacking either are
        // skipped. E.g. two jobs at $400 total with $40 + $20 gas and 300 minutes each → $680 over
        // 10 h → $68.
        for (j in openPlace) {
            val q = quote(j) ?: continue
            val mins = bothMin(j) ?: continue
            estPay += q.total - q.gas - q.pGas
            estHrs += mins / 60.0
        }
        // No rate when no job contributed both hours and pay.
        val estRate: Long? = if (estHrs > 0 && estPay > 0) Math.round(estPay / estHrs) else null

        val zoned = openPlace.mapNotNull { it.zone?.name }.joinToString(", ")

        // Lead text: a held job plus open placements names the held zone and lists the others; a
        // held job alone names just it; otherwise open jobs are counted, e.g. "3 jobs open".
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
                // The rate is colored in place. The tail starts with " · ", which is 3 characters,
                // so the span runs from lead.length + 3 over the dollar figure. E.g. lead "2 jobs
                // open" (11 characters) and "$68" → characters 14 to 17.
                val rateStr = "$$estRate"
                val tail = " · $rateStr an hour + gas"
                val full = lead + tail
                SpannableString(full).apply {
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
            // An active pickup with stats shows progress, with accounted for = recovered +
            // missing, e.g. 60 back and 5 missing of 100 → "65 of 100 accounted for".
            mine != null && mine.kind == "pickup" && mine.status == "active" && mine.stats != null -> {
                val st = mine.stats!!
                "${st.recovered + st.missing} of ${st.of} accounted for · ${st.recovered} back, ${st.missing} missing · ${usd(st.sign_cents)} earned" +
                    if (open.isNotEmpty()) " · ${open.size} more open" else ""
            }
            // A held pickup without live stats shows how many signs await pickup.
            mine != null && mine.kind == "pickup" ->
                "${mine.sign_count} signs to pick up after the show" +
                    if (open.isNotEmpty()) " · ${open.size} more open" else ""
            // Any other held job shows placed count and earnings when stats exist, else only its
            // sign count.
            mine != null -> {
                val st = mine.stats
                (if (st != null) "${st.placed} of ${mine.sign_count} placed · ${usd(st.cents)} earned"
                else "${mine.sign_count} signs") +
                    if (open.isNotEmpty()) " · ${open.size} more open" else ""
            }
            else -> buildList {
                // Nothing held: one part for the open placements, using the first one's sign count
                // and the quote range, and one part counting open pickups.
                if (openPlace.isNotEmpty()) {
                    val n = openPlace.first().sign_count
                    val earn = if (ests.isNotEmpty()) {
                        // Cents back to whole dollars; equal min and max show a single figure,
                        // e.g. 38000 and 45000 → "$380–$450".
                        val range = if (ests.min() == ests.max()) "$${Math.round(ests.min() / 100.0)}"
                            else "$${Math.round(ests.min() / 100.0)}–$${Math.round(ests.max() / 100.0)}"
                        " · earn up to $range a job"
                    } else {
                        ""
                    }
                    add("$n signs to put out and pick back up$earn")
                }
                // Open pickups are only counted, e.g. "2 pickup".
                if (openPick.isNotEmpty()) add("${openPick.size} pickup")
            }.joinToString(" · ").ifBlank {
                // Nothing open and nothing held: show the state of the finished jobs instead.
                val awaiting = g.firstOrNull { it.status == "complete" }
                val paid = g.firstOrNull { it.status == "paid" }
                when {
                    // If any job is complete, this wins over a paid one.
                    awaiting != null -> "Done · awaiting office check"
                    paid != null -> "Paid"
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
        // Every show card opens a new JobsActivity for that show. A show-less group passes 0,
        // which opens the board mode again.
        sb.action.setOnClickListener {
            startActivity(Intent(this, JobsActivity::class.java).putExtra("show_id", show?.id ?: 0))
        }
        // A tap anywhere on the card does what the button does.
        sb.root.setOnClickListener { sb.action.performClick() }
        return sb
    }

    /**
     * Derives one job's label, color and pay state from its status, QA state and payouts. The
     * label is the first matching case in order, so "paid" beats every other state, and an
     * assigned or active pickup reads "YOUR PICKUP" whatever its progress.
     */
    private fun standing(j: JobOut): Standing {
        val mine = j.status in listOf("assigned", "active")
        val done = j.status in listOf("complete", "paid")
        // Sums in cents of the payouts owed now and of those held until the pickup.
        val owed = j.payouts.filter { it.status == "owed" }.sumOf { it.cents }
        val held = j.payouts.filter { it.status == "held" }.sumOf { it.cents }
        val approved = j.qa_status == "approved"
        val label = when {
            j.status == "paid" -> "PAID"
            // Amounts are rounded to whole dollars, e.g. owed 12550 → "$126".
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
        // Green covers every job not yet done, and finished ones that are approved with money
        // owed.
        val okColor = (done && approved && owed > 0) || !done
        // Color order: an unfinished pickup is red-ish even when held, then held jobs are gold,
        // then the green cases, else muted.
        val color = when {
            (j.kind == "pickup" && !done) -> R.color.bk_redish
            mine -> R.color.bk_gold
            okColor -> R.color.bk_green
            else -> R.color.bk_muted
        }
        return Standing(label, color, owed, held, approved, done, mine)
    }

    /**
     * E.g. a 100-sign placement in zone "North" → "Place 100 signs · North zone"; the same without
     * a zone → "Place 100 signs · job #42"; a pickup without a zone → "Pick up 100 signs".
     */
    private fun jobTitle(j: JobOut, zone: String?): String {
        val n = j.sign_count
        val kind = if (j.kind == "pickup") "Pick up" else "Place"
        val where = when {
            zone != null -> " · $zone zone"
            j.kind == "pickup" -> ""
            else -> " · job #${j.id}"
        }
        return "$kind $n signs$where"
    }

    /**
     * Sort key for a job: open jobs first, by soonest due time, then window end, then
     * window start (no time sorts last). Done jobs ("complete", "paid") come after,
     * newest finished first.
     */
    internal fun whenKey(j: JobOut): Pair<Int, Long> {
        /** Epoch seconds of an ISO time, or null when missing or unparseable. */
        fun parseWhen(s: String?): Long? =
            s?.let { runCatching { java.time.OffsetDateTime.parse(it).toInstant().epochSecond }.getOrNull() }

        // Finished jobs take rank 1 with the completion time negated, so newer ones come first. A
        // missing time counts as 0 and sorts after all dated ones.
        if (j.status in listOf("complete", "paid"))
            return 1 to -(parseWhen(j.completed_at) ?: 0L)
        val soonest = parseWhen(j.due_by) ?: parseWhen(j.window_end) ?: parseWhen(j.window_start)
        return 0 to (soonest ?: Long.MAX_VALUE)
    }

    /**
     * Ties on rank and time fall back to job id, so the order stays the same across reloads.
     */
    private fun byWhen(list: List<JobOut>): List<JobOut> =
        list.sortedWith(compareBy({ whenKey(it).first }, { whenKey(it).second }, { it.id }))

    /** Short countdown: days and hours, hours and minutes, or minutes and seconds; never negative. */
    internal fun countdown(d: java.time.Duration): String {
        // E.g. 90,061 s → "1 d 1 h"; 3,725 s → "1 h 2 m"; a negative duration reads "0 s".
        val s = d.seconds.coerceAtLeast(0)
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
        // A null input gives null. Anything under 45 minutes rounds to fewer than two halves and
        // reads "under 1 h".
        if (minutes == null) return null
        val halves = Math.round(minutes / 30.0) // half-hour steps
        if (halves < 2) return "under 1 h"
        // E.g. 100 minutes → 3.33 → 3 halves → 1 hour with a half left → "1½ h".
        val h = halves / 2; val f = halves % 2
        return "${if (f == 1L) "$h½" else "$h"} h"
    }

    /** Dollar amounts ("$1,500") in green + bold. */
    private fun greenMoney(text: String): CharSequence {
        // Each "$" followed by digits and commas gets both spans. Digits after a period aren't
        // matched, so "$12.50" colors only "$12".
        val sp = android.text.SpannableString(text)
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
        formatDuration(minutes)?.replaceFirstChar { it.uppercase() }?.plus(" all together")

    /** One summary row for a job: status, action button, title, time and pay lines. */
    private fun summaryRow(
        j: JobOut,
        withShow: Boolean = false,
        zoneNames: Map<Int,String> = emptyMap(),
    ): RowJobSummaryBinding {
        val r = RowJobSummaryBinding.inflate(layoutInflater, b.list, false)
        val mine = j.status in listOf("assigned", "active")
        // With withShow, the title starts with the show name and " · "; callers that leave it
        // false get no prefix.
        val showName = if (withShow) (j.show?.name?.let { "$it · " } ?: "") else ""
        val z = j.zone; val p = j.pickup
        val q = quote(j)
        // Placement minutes: the zone's estimate, else its loop minutes.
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
            // The label from standing() is kept as the base that each tick appends to.
            val base = r.status.text.toString()
            val start = j.window_start?.let {
                runCatching { java.time.OffsetDateTime.parse(it).toInstant() }.getOrNull() }
            val end = j.window_end?.let {
                runCatching { java.time.OffsetDateTime.parse(it).toInstant() }.getOrNull() }
            // Re-posts itself every 30 seconds on the row's root view, and stops once the activity
            // is finishing or destroyed.
            val tick = object : Runnable {
                override fun run() {
                    if (isDestroyed || isFinishing) return
                    val now = java.time.Instant.now()
                    val due = end ?: start
                    // Before the window opens, or with no start, this counts down to the end, or
                    // to the start when there is no end. Under 120 minutes it reads e.g. "90 m";
                    // otherwise e.g. 135 → "2 h 15 m".
                    r.status.text = when {
                        due == null -> base
                        start == null || now.isBefore(start) -> {
                            val mins = java.time.Duration.between(now, due)
                                .toMinutes().coerceAtLeast(0)
                            val span = if (mins < 120) "$mins m" else "${mins / 60} h ${mins % 60} m"
                            "$base · due in $span"
                        }
                        // After the window's end, the line adds LATE and the time since the
                        // window's start, in countdown() form.
                        end != null && now.isAfter(end) ->
                            "$base · LATE — ${countdown(java.time.Duration.between(start, now))}"
                        else ->
                            "$base · LATE"
                    }
                    r.root.postDelayed(this, 30_000)
                }
            }
            // The first run is immediate, so the row shows its countdown from the start.
            tick.run()
        } else if (mine) {
            // A taken placement counts down to its window and then to its end.
            SummaryTickRunnable(r, j.window_start?.let { runCatching { java.time.OffsetDateTime.parse(it).toInstant() }.getOrNull() },
                r.status.text.toString(), this, j.window_end?.let { runCatching { java.time.OffsetDateTime.parse(it).toInstant() }.getOrNull() }, j).run()
        }

        // Approved and owed: the button reads "Get paid" and asks for the payout.
        val cashable = j.status == "complete" && approved && owed > 0
        if (cashable) {
            r.action.backgroundTintList = android.content.res.ColorStateList.valueOf(getColor(R.color.bk_green))
            r.action.setTextColor(getColor(R.color.bk_on_gold))
        }
        // Button text by state: Get paid, then Open for finished jobs, then Continue or Open for
        // held jobs, else the request prompt.
        r.action.text = when {
            cashable -> "Get paid"
            done -> "Open"
            mine -> if (j.status == "active") "Continue my job" else "Open my job"
            else -> "See the pay & request it"
        }

        if (j.kind == "pickup") {
            // Pickup pay from the pickup quote; gas comes off for the per-hour.
            val pq = j.pickup_quote
            // pickupQuote gives whole dollars, or 0 with no quote; the gas figure is the quote's
            // drive cents, rounded.
            val pickTotal = pickupQuote(pq)
            val pickGas = toDollars(pq?.est_drive_cents ?: 0)
            r.title.text = "${showName}Pick up ${j.sign_count} signs" + if (zoneName != null) " · $zoneName zone" else ""
            // E.g. 12.7 loop miles and 135 minutes → "12 mi · about 2½ h".
            r.line1.text = listOfNotNull(
                pq?.loop_miles?.takeIf { it > 0 }?.let { "${it.toInt()} mi" },
                hrsShort(pickMin)?.let { "about $it" },
            ).joinToString(" · ")
            val sc = j.sign_count
            // greenMoney highlights the "$" figure in the pay line.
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
            // E.g. $250 total with $30 gas over 180 minutes → $220 over 3 h → "$73".
            perHourNum(pickTotal - pickGas, pickMin)?.let {
                r.hourly.visibility = View.VISIBLE; r.hourlyNum.text = "$$it"
            }
        } else {
            r.title.text = "${showName}Place ${j.sign_count} signs" + if (zoneName != null) " · $zoneName zone" else " · job #${j.id}"
            val put = hrsShort(placeMin)?.let { "$it to put out" }
            val get = hrsShort(pickMin)?.let { "$it to pick up" }
            val autoTime = listOfNotNull(put, get).joinToString(", ")
            r.line1.text = listOfNotNull(z?.loop_miles?.let { "${it.toInt()} mi route" }, autoTime.ifBlank { null }).joinToString(" · ")
            if (q != null && q.total > 0) {
                r.totalBox.visibility = View.VISIBLE
                r.total.text = "$${q.total}"
                // The label says whole job only when the quote includes pickup pay.
                r.totalLbl.text = if (q.pickup > 0) "up to, whole job" else "up to, placing"
            }
            // "Paid twice" only when the quote includes a pickup.
            r.line2.text = greenMoney(when {
                // A held placement with stats shows live progress instead of the quote.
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
                    // With a pickup and a total estimate, the rate covers the whole job over both
                    // walks. Otherwise it is placing pay less its gas, over placing minutes.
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
        // The map loader runs in the activity's scope for rows with a zone and for every pickup.
        if (z != null || j.kind == "pickup") lifecycleScope.launch { SummaryMapLoader(aid, r, this@JobsActivity).run() }

        // Finished jobs show their pay state on line 2.
        if (done) r.line2.text = when {
            j.status == "paid" -> "Paid"
            // The short form of the payout line, without the final period.
            approved && owed > 0 -> payoutLine(true)
            approved -> "Approved by the office" +
                if (heldBack > 0) " · the rest comes after the pickup" else ""
            j.qa_status == "held" -> "On hold — ask the office in Chat"
            else -> "Done · awaiting office check"
        }

        // Tapping the row opens the single-job screen for this job.
        r.root.setOnClickListener {
            startActivity(android.content.Intent(this, JobsActivity::class.java).putExtra("job_id", j.id))
        }
        r.action.setOnClickListener {
            when {
                j.status == "complete" && approved && owed > 0 -> getPaidTap(owed, heldBack)
                else -> r.root.performClick()
            }
        }
        return r
    }

    // Builds the row view for one job: its status, title, pay boxes, notes, zone map and action button.
    private fun row(j: JobOut, zoneNames: Map<Int, String>): RowJobBinding {
        val rb = RowJobBinding.inflate(layoutInflater, b.list, false)
        val show = j.show
        val mine = j.status in listOf("assigned", "active")
        val sd = standing(j)
        // Only a held job gets the TEST MODE marker, and only while test mode is on.
        rb.status.text = sd.text + (if (mine && app.prefs.isTestMode) " · TEST MODE" else "")
        rb.status.setTextColor(getColor(sd.color))
        // A job without its own zone borrows its parent's zone name from zoneNames.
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
        val placeMin = z?.est_minutes ?: z?.loop_minutes
        // Pickup minutes: the pickup's estimate, then the pickup quote's, then, for a pickup job
        // only, its own stats estimate.
        val pickupMin = p?.est_minutes ?: j.pickup_quote?.est_minutes ?: (st?.est_minutes?.takeIf { j.kind == "pickup" })
        val placeTime = formatDuration(placeMin)
        val pickupTime = formatDuration(pickupMin)
        // Set by whichever branch below applies, and shown in the card header unless the job is
        // done.
        var heroHourly: Long? = null
        // Bullet lines for the plan block, built as HTML by rowLi.
        val plan = StringBuilder()

        // A pickup job carries payment 2 only.
        if (j.kind == "pickup") {
            rb.pay.visibility = View.VISIBLE
            // Earnings so far show once the stats carry money; sign and gas dollars are rounded
            // separately and then added.
            rb.pay.text = if (mine && st != null && st.cents > 0) "\$${toDollars(st.sign_cents) + toDollars(st.drive_cents)} so far" else "Pick the signs back up"
            rb.paySub.visibility = View.VISIBLE
            rb.paySub.text = "Payment 2 of 2. The office pays you after it checks your pickup."
            val pq = j.pickup_quote
            val estTotal = pickupQuote(pq)
            val estGas = toDollars(pq?.est_drive_cents ?: 0)
            heroHourly = perHourNum(estTotal - estGas, pickupMin)
            // Sign total from the stats when positive, else the job's sign count.
            val of = if (st != null && st.of > 0) st.of else j.sign_count
            val got = if (mine && st != null && st.cents > 0) "\$${toDollars(st.sign_cents) + toDollars(st.drive_cents)}" else estTotal.takeIf { it > 0L }?.let { "\$$it" }
            val box = rowBox(rb, "PAYMENT 2", "Pick up $of signs", got, if (mine && st != null && st.cents > 0) "so far" else "up to", (j.window_start?.let { "${fmtDay(it)} after the show closes, through ${fmtDay(j.window_end)}" } ?: "After the show closes") + (if (pickupTime != null) " · takes $pickupTime" else ""))
            // A held pickup with stats shows live counts; otherwise the estimated terms are
            // listed.
            if (mine && st != null) {
                box.rowPay("Signs back", st.recovered.toString())
                box.rowPay("Reported missing", st.missing.toString())
                box.rowPay("Accounted for", "${st.recovered + st.missing} of $of")
                box.rowPay("Signs (${rowMoney(j.recovered_cents)} back, ${rowMoney(j.missing_cents)} missing)", "\$${toDollars(st.sign_cents)}")
                box.rowPay("Gas money", "\$${toDollars(st.drive_cents)}")
                // The bonus counts as earned once the accounted-for percentage reaches
                // bonus_min_pct; until then the row names the target from need.
                if (j.bonus_cents > 0) if (st.pct >= j.bonus_min_pct) box.rowPay("BONUS", "${rowDollars(j.bonus_cents)} earned!", gold = true) else box.rowPay("BONUS if $need of $of are accounted for", rowDollars(j.bonus_cents), gold = true)
                if (estTotal > 0L) box.rowPay("Up to, with the bonus", "\$${estTotal}", gold = true)
            } else {
                // Where the pickup quote lacks a field, 0 is used, or the job's own bonus for the
                // bonus figure.
                rowPickupTerms(j, need, box, j.recovered_cents, j.missing_cents, pq?.est_recovered ?: 0, pq?.est_missing ?: 0, toDollars(pq?.est_pickup_cents ?: 0), toDollars(pq?.est_drive_cents ?: 0), toDollars(pq?.est_bonus_cents ?: j.bonus_cents), pq)
            }
            box.rowHourlyRow(estTotal, estGas, pickupMin)
            box.rowNote("Start the minute the show closes. The sooner you get going, the more of your signs are still out there, and every one you bring back pays more than one you report missing. At each sign the card asks one thing: Picked it up, or Missing.${if (!j.pickup_location.isBlank()) " Bring the signs back to ${j.pickup_location}." else ""}")
        } else if (sd.done) {
            // Finished: the card shows a receipt instead of a quote.
            val signsReceipt = st?.sign_cents ?: 0
            val gasReceipt = st?.drive_cents ?: 0
            rb.pay.visibility = View.VISIBLE
            rb.pay.text = when {
                // Paid total from the paid payouts, or the signs-plus-gas receipt when no paid
                // payout is recorded.
                j.status == "paid" -> "Paid ${rowDollars(j.payouts.filter { it.status == "paid" }.sumOf { it.cents }.takeIf { it > 0 } ?: (signsReceipt + gasReceipt))}"
                sd.getPaid -> "${rowDollars(sd.owed)} ready for you"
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

            // One receipt box whose amount line stays hidden; the rows below carry the numbers.
            val box = rowBox(rb, "YOUR PAY FOR THIS JOB", "Put out ${j.sign_count} signs", null, null, z?.loop_miles?.let { "about ${it.toInt()} miles" })
            if (st != null) box.rowPay("Signs placed", "${st.placed} of ${j.sign_count}")
            j.qa_score?.let { box.rowPay("Photo check", "$it of 100 passed") }
            if (signsReceipt > 0) box.rowPay("Signs${z?.pay_per_sign_cents?.let { " at ${rowMoney(it)} each" }.orEmpty()}", rowMoney(signsReceipt))
            if (gasReceipt > 0) box.rowPay("Gas money", rowMoney(gasReceipt))
            // A bonus payout shows as earned or paid. Without one, a photo score under the minimum
            // shows "not earned".
            val bonusPayout = j.payouts.firstOrNull { it.kind == "bonus" }
            if (bonusPayout != null) box.rowPay("BONUS · ${j.qa_score ?: 100} of ${j.sign_count} passed", "${rowDollars(bonusPayout.cents)} ${if (bonusPayout.status == "paid") "paid" else "earned!"}", gold = true)
            else if (j.qa_score != null && j.bonus_cents > 0 && j.qa_score!! < j.bonus_min_pct) box.rowPay("Bonus (needed $need of ${j.sign_count})", "not earned")
            // Payout rows by status: owed, held, paid, forfeited.
            j.payouts.filter { it.status == "owed" }.takeIf { it.isNotEmpty() }?.let { box.rowPay(if (it.any { po -> po.kind == "advance" }) "Ready now (advance)" else "Ready now", rowDollars(it.sumOf { po -> po.cents }), gold = true) }
            // Held payouts split into the non-bonus rest and the bonus, named only when both
            // exist. E.g. 20000 and 5000 → "After the pickup (rest of pay $200 + bonus $50)"
            // showing $250.
            j.payouts.filter { it.status == "held" }.takeIf { it.isNotEmpty() }?.let { held -> val parts = listOfNotNull(held.filter { h -> h.kind != "bonus" }.sumOf { h -> h.cents }.takeIf { n -> n > 0 }?.let { "rest of pay ${rowDollars(it)}" }, held.filter { h -> h.kind == "bonus" }.sumOf { h -> h.cents }.takeIf { n -> n > 0 }?.let { "bonus ${rowDollars(it)}" }); box.rowPay("After the pickup" + if (parts.size > 1) " (${parts.joinToString(" + ")})" else "", rowDollars(held.sumOf { po -> po.cents }), gold = true) }
            j.payouts.filter { it.status == "paid" }.takeIf { it.isNotEmpty() }?.let { box.rowPay("Paid", rowDollars(it.sumOf { po -> po.cents })) }
            j.payouts.filter { it.status == "forfeited" }.takeIf { it.isNotEmpty() }?.let { box.rowPay("Forfeited — pickup not done", rowDollars(it.sumOf { po -> po.cents }), red = true) }
            // The Get paid note follows payout state: no method set up, set up but not ready, or
            // ready to receive.
            if (sd.getPaid) box.rowNote(if (payoutMethod.isBlank()) "Tap Get paid to set up Stripe or PayPal. It takes about two minutes."
            else if (!payoutReady) "Tap Get paid to finish your ${payoutMethod.replaceFirstChar { it.uppercase() }} setup — the office can't send ${rowDollars(sd.owed)} until it's done."
            else "Nothing to do — the office sends ${rowDollars(sd.owed)} by ${payoutMethod.replaceFirstChar { it.uppercase() }}.")
        } else if (mine && st != null) {
            // Job in progress: pay so far for placing, then the pickup terms.
            val q = quote(j)
            rb.pay.visibility = View.VISIBLE
            // Sign and gas dollars rounded separately, then added.
            rb.pay.text = "\$${toDollars(st.sign_cents) + toDollars(st.drive_cents)} so far"
            rb.paySub.visibility = View.VISIBLE
            heroHourly = q?.let { perHourNum(it.placing - it.gas, placeMin) }
            rb.paySub.text = "Payment 1 of 2: placing the signs. The office pays you after it checks your job." + (if (p != null) " Then you pick the signs back up after the show for payment 2." else "")
            val box = rowBox(rb, "PAYMENT 1 · IN PROGRESS", "Put out ${j.sign_count} signs", "\$${toDollars(st.sign_cents) + toDollars(st.drive_cents)}", "so far", window + (z?.loop_miles?.let { " · about ${it.toInt()} miles" }.orEmpty()) + (if (placeTime != null) " · takes $placeTime" else ""))
            box.rowPay("Signs placed", "${st.placed} of ${j.sign_count}")
            // Level row, shown when the config has one: a journeyman gets full pay at placing;
            // others get the advance plus gas then, and the rest at pickup.
            app.prefs.config?.contractor?.level?.let { lvl ->
                box.rowPay(
                    (app.prefs.config?.contractor?.rank?.title?.let { "$it · " }.orEmpty()) + when {
                        lvl.level == "journeyman" -> "past the trial"
                        lvl.probation -> "on probation"
                        else -> "trial · ${lvl.jobs_done} of ${lvl.needed} jobs"
                    },
                    if (lvl.level == "journeyman") "full pay at placing" else "${rowDollars(lvl.advance_cents)} + gas money at placing, the rest at pickup",
                )
            }
            box.rowPay("Signs${z?.pay_per_sign_cents?.let { " at ${rowMoney(it)} each" }.orEmpty()}", "\$${toDollars(st.sign_cents)}")
            box.rowPay("Gas money", "\$${toDollars(st.drive_cents)}")
            val qaScore = j.qa_score
            // Once the photo check is in, each payout adds a line: advances with their paid or
            // owed state, held parts, and paid placing pay. Other payouts add none.
            if (qaScore != null) {
                box.rowPay("Photo check", "$qaScore of 100 passed")
                for (po in j.payouts) {
                    if (po.kind == "advance") {
                        box.rowPay("Cash advance + gas (trial)", "${rowDollars(po.cents)} ${if (po.status == "paid") "paid" else "owed"}", gold = true)
                        continue
                    }
                    if (po.status == "held") {
                        box.rowPay(if (po.kind == "bonus") "Bonus — held until pickup" else "The rest — held until pickup", rowDollars(po.cents))
                        continue
                    }
                    if (po.kind == "placement" && po.status == "paid") box.rowPay("Placing pay", "${rowDollars(po.cents)} paid")
                }
                if (j.bonus_booked_cents > 0 && j.payouts.none { it.kind == "bonus" && it.status == "held" }) box.rowPay("BONUS", "${rowDollars(j.bonus_booked_cents)} earned!", gold = true)
                else if (j.bonus_cents > 0 && qaScore < j.bonus_min_pct) box.rowPay("Bonus (needed $need to pass)", "not earned")
            } else if (j.bonus_cents > 0) {
                box.rowPay("BONUS if $need of ${j.sign_count} pass the photo check", rowDollars(j.bonus_cents), gold = true)
            }
            if (q != null) box.rowPay("Up to, with all ${j.sign_count} in and the bonus", "\$${q.placing}", gold = true)
            box.rowHourlyRow(q?.placing ?: 0L, q?.gas ?: 0L, placeMin)
            if (!j.pickup_location.isBlank()) box.rowNote("Get the signs at ${j.pickup_location}.")

            // The payment 2 box appears only when the job has a pickup and its quote pays for it.
            if (p != null && q != null && q.pickup > 0L) {
                val slot = rowBox(rb, "PAYMENT 2 · AFTER THE SHOW", "Pick the signs back up", "\$${q.pickup}", "up to", (p.window_start?.let { "${fmtDay(it)} after the show closes, through ${fmtDay(p.window_end)}" } ?: "After the show closes") + (if (pickupTime != null) " · takes $pickupTime" else ""))
                rowPickupTerms(j, need, slot, p.recovered_cents, p.missing_cents, p.est_recovered, p.est_missing, q.pSigns, q.pGas, q.pBonus, p)
                slot.rowHourlyRow(q.pickup, q.pGas, pickupMin)
            }
        } else {
            if (z != null && z.est_cents > 0) {
                // Never null here: quote() returns null only without a zone or with est_cents ≤ 0,
                // and this branch's test rules out both.
                val q = quote(j)!!
                rb.pay.visibility = View.VISIBLE
                rb.pay.text = "Earn up to \$${q.total}"
                // Same per-hour choice as summaryRow: whole job over both walks when there's a
                // pickup and a total, else placing alone.
                heroHourly = if (p != null && j.est_total_cents > 0) perHourNum(q.total - q.gas - q.pGas, bothMin(j)) else perHourNum(q.placing - q.gas, placeMin)
                rb.paySub.visibility = View.VISIBLE
                rb.paySub.text = if (p != null && j.est_total_cents > 0) "for the whole job. You get paid twice: once for putting the signs out, once for picking them back up." else "for placing the signs"
                val box = rowBox(rb, "PAYMENT 1", "Put out ${j.sign_count} signs", "\$${q.placing}", "up to", "$window, before the show" + (if (placeTime != null) " · takes $placeTime" else ""))
                box.rowPay("${j.sign_count} signs${z.pay_per_sign_cents?.let { " at ${rowMoney(it)} each" }.orEmpty()}", "\$${q.signs}")
                if (q.gas > 0L) box.rowPay("Gas money", "\$${q.gas}")
                if (q.bonus > 0L) box.rowPay("BONUS if $need of ${j.sign_count} pass the photo check", "\$${q.bonus}", gold = true)
                box.rowHourlyRow(q.placing, q.gas, placeMin)
                box.rowNote("The app shows you exactly where each sign goes. Signs placed anywhere else don't pay.")
                if (p != null && q.pickup > 0L) {
                    val slot = rowBox(rb, "PAYMENT 2", "Pick the signs back up", "\$${q.pickup}", "up to", (p.window_start?.let { "${fmtDay(it)} after the show closes, through ${fmtDay(p.window_end)}" } ?: "After the show closes") + (if (pickupTime != null) " · takes $pickupTime" else ""))
                    rowPickupTerms(j, need, slot, p.recovered_cents, p.missing_cents, p.est_recovered, p.est_missing, q.pSigns, q.pGas, q.pBonus, p)
                    slot.rowHourlyRow(q.pickup, q.pGas, pickupMin)
                    slot.rowNote("Start the minute the show closes. The sooner you get going, the more of your signs are still out there, and every one you bring back pays more than one you report missing. At each sign the card asks one thing: Picked it up, or Missing.")
                }
                z.loop_miles?.let { rowLi(plan, "The route is about ${it.toInt()} miles, and you drive it twice: once to put the signs out, once to pick them up. Gas money comes with each payment") }
                rowLi(plan, "Have all ${j.sign_count} signs out by ${dueDay(j)} — three full days, ${fmtDay(j.window_start)} through ${dueDay(j)}")
                val scoring = App.instance.prefs.config?.scoring ?: emptyMap()
                // Pace figures come from scoring, defaulting to 5, 2.5 and 1 minutes; rowMins
                // writes halves as ½.
                rowLi(plan, "Putting out takes about ${rowMins(scoring, "place_minutes", 5.0)} minutes a sign; picking up about ${rowMins(scoring, "pickup_found_minutes", 2.5)} minutes a sign still standing and ${rowMins(scoring, "pickup_missing_minutes", 1.0)} for one that's gone. The pay-per-hour figures assume that pace and count the bonus; gas money is on top")
                if (!j.pickup_location.isBlank()) rowLi(plan, "You get the signs at ${j.pickup_location}")
            } else {
                // No estimate: plain stat rows that skip blank values, plus the brief when there
                // is one.
                rowStat(rb, "Signs", j.sign_count.toString())
                rowStat(rb, "When", window)
                rowStat(rb, "Signs at", j.pickup_location.ifBlank { null })
                j.brief.ifBlank { null }?.let { rb.line2.visibility = View.VISIBLE; rb.line2.text = it }
            }
            when (j.status) {
                "complete" -> rowStat(rb, "Status", "Done · ${rowDollars(st?.cents ?: 0)} ${j.payout?.let { "(${it.status})" } ?: "(waiting for the office to check it)"}")
                "paid" -> rowStat(rb, "Status", "Paid ${rowDollars(j.payout?.cents ?: st?.cents ?: 0)}")
            }
        }
        // Finished jobs don't show an hourly rate.
        if (!sd.done) heroHourly?.let { rb.hourly.visibility = View.VISIBLE; rb.hourlyNum.text = "\$$it" }
        if (plan.isNotEmpty()) {
            rb.plan.visibility = View.VISIBLE
            rb.plan.text = HtmlCompat.fromHtml(plan.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
        // The divider shows only when stat rows were added.
        rb.rule.visibility = if (rb.stats.childCount > 0) View.VISIBLE else View.GONE

        // Zone map for placement jobs with a zone and for pickups of a placed job.
        if (j.kind == "placement" && j.zone != null || j.kind == "pickup" && j.parent_job_id != null) {
            rb.zoneMap.visibility = View.VISIBLE
            // Map height is 62% of the screen width.
            rb.zoneMap.layoutParams.height = (resources.displayMetrics.widthPixels * 0.62).toInt()
            // Setting the params again makes the view pick up the new height.
            rb.zoneMap.layoutParams = rb.zoneMap.layoutParams
            // Runs in the activity's scope, so the load stops if the activity is destroyed. With no
            // map the loader hides the view; a shown map opens the route map on tap.
            lifecycleScope.launch { RowZoneMapLoader(j, rb, this@JobsActivity).run() }
        }

        // One action button per job state.
        if (sd.getPaid) {
            rb.action.text = "Get paid"
            rb.action.backgroundTintList = ColorStateList.valueOf(getColor(R.color.bk_green))
            rb.action.setTextColor(getColor(R.color.bk_on_gold))
            // Get paid passes the owed and held cents on to the dialog.
            rb.action.setOnClickListener { getPaidTap(sd.owed, sd.heldBack) }
        } else if (mine && !j.route_approved && (app.prefs.currentShiftId == null || app.prefs.currentJobId != j.id)) {
            // The office hasn't approved this route yet.
            rb.action.text = "Route being checked"; rb.action.alpha = 0.7f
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
            // The tap explains the lock: the license first when it is explicitly missing, else the
            // pending review.
            rb.action.setOnClickListener { b.status.text = if (app.prefs.config?.promoter?.license_ok == false) "The office needs your driver's license first — it's on the map screen's banner." else "The office is still reviewing your sign-up. Simulate the route in the meantime." }
        } else if (j.status == "open") {
            rb.action.text = "Request this job"
            rb.action.setOnClickListener { request(j) }
        } else rb.action.visibility = View.GONE

        // Shown when SimulatorActivity.canSimulate accepts the job. The title joins the show name
        // with the zone, "Pickup" or the job number.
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

    private fun rowStat(rb: RowJobBinding, label: String, value: String?) {
        if (value.isNullOrBlank()) return
        val sb = RowStatBinding.inflate(layoutInflater, rb.stats, false)
        sb.label.text = label; sb.value.text = value
        rb.stats.addView(sb.root)
    }

    /** A whole-dollar amount, no decimals. */
    private fun rowDollars(c: Int): String = "\$" + Math.round(c / 100.0)

    /**
     * Either " · about $N an hour" or an empty string when perHour gives none.
     */
    private fun rowHourly(dollars: Long, minutes: Double?): String =
        perHour(dollars, minutes)?.let { " \u00b7 $it" } ?: ""

    /** Appends one bullet line to an HTML list. */
    private fun rowLi(plan: StringBuilder, t: String) {
        // Items after the first are preceded by <br>; fromHtml later renders the bullets as lines.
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
        // Boxes are added to rb.boxes in call order, which sets their order on the card. A null
        // amount hides both the amount and its label, a null label hides only the label, and a
        // null when line hides that line.
        val pb = RowPayBoxBinding.inflate(layoutInflater, rb.boxes, false)
        pb.kicker.text = kicker
        pb.name.text = name
        if (amount != null) {
            pb.amount.text = amount
            pb.amountLbl.text = amountLbl ?: ""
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
        // Any value containing "$" turns green. Red then overrides both texts, and gold also
        // restyles the row as a bonus, with a larger bold gold label. Each row is appended to this
        // box's rows.
        val pr = RowPayBinding.inflate(layoutInflater, rows, false)
        pr.label.text = label
        pr.value.text = value
        if (gold || value.contains("\$")) {
            pr.value.setTextColor(getColor(R.color.bk_green))
        }
        if (red) {
            pr.value.setTextColor(getColor(R.color.bk_redish))
            pr.label.setTextColor(getColor(R.color.bk_redish))
        }
        if (gold) {
            val dp = resources.displayMetrics.density
            pr.root.setBackgroundResource(R.drawable.bk_bonus_row)
            pr.root.setPadding((10 * dp).toInt(), (8 * dp).toInt(), (10 * dp).toInt(), (8 * dp).toInt())
            (pr.root.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                // Margins are set only when the inflated params support them.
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

    /**
     * A box has one note; a second call replaces its text.
     */
    private fun RowPayBoxBinding.rowNote(t: String) {
        note.visibility = View.VISIBLE
        note.text = t
    }

    private fun RowPayBoxBinding.rowHourlyRow(dollars: Long, gas: Long, minutes: Double?) {
        // E.g. $400 with $40 gas over 240 minutes → $360 over 4 h → "about $90 an hour + $40 gas
        // money".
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
        // Per-sign rates come first, then an estimate: the low–high range when the quote has one,
        // else the single estimate when it is above 0, else nothing.
        pb.rowPay("Each sign you bring back", rowMoney(recovered))
        pb.rowPay("Each sign you report missing", rowMoney(missing))
        val lo = quote?.est_recovered_lo ?: 0
        val hi = quote?.est_recovered_hi ?: 0
        if (quote != null && hi > lo && quote.est_pickup_hi_cents > 0) {
            pb.rowPay(
                "We figure $lo\u2013$hi of ${j.sign_count} back (${quote.recovery_note})",
                "\$" + toDollars(quote.est_pickup_lo_cents) + "\u2013\$" + toDollars(quote.est_pickup_hi_cents)
            )
        } else if (estSigns > 0L) {
            // The recovery note is added only when the quote marks it as learned.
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
        // E.g. 2.5 → "2.5" → "2½"; 5.0 → "5". A missing key uses the default d.
        val v = sc[k] ?: d
        return if (v % 1.0 == 0.0) {
            v.toInt().toString()
        } else {
            "%.1f".format(v).replace(".5", "\u00bd").replace(".0", "")
        }
    }

    // ---- formatting ----
    private fun toDollars(c: Int) = Math.round(c / 100.0)
    // Duration rounded to the nearest half hour, e.g. "about 1½ hours".
    private fun formatDuration(minutes: Double?): String? {
        if (minutes == null) return null
        // E.g. 100 minutes → 3.33 → 3 halves → "about 1½ hours"; 60 → 2 halves → "about 1 hour";
        // under 45 minutes → "under an hour".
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
     * Text form of perHourNum, e.g. $300 over 240 minutes → "about $75 an hour". perHourNum gives
     * none under 30 minutes or without pay.
     */
    private fun perHour(dollars: Long, minutes: Double?): String? =
        perHourNum(dollars, minutes)?.let { "about $${it} an hour" }
    /**
     * Placement minutes (the estimate, else the loop) plus the pickup's estimate; null when either
     * is missing.
     */
    private fun bothMin(j: JobOut): Double? {
        val z = j.zone?.est_minutes ?: j.zone?.loop_minutes ?: return null
        val p = j.pickup?.est_minutes ?: return null
        return z + p
    }
    /**
     * Whole dollars for the pickup: the high recovery estimate when set, else the plain estimate,
     * plus gas and bonus, each rounded on its own, capped at cap_cents. The result is 0 without a
     * quote or with est_cents ≤ 0.
     */
    private fun pickupQuote(p: JobPickupOut?): Long =
        if (p != null && p.est_cents > 0)
            minOf(toDollars(if (p.est_pickup_hi_cents > 0) p.est_pickup_hi_cents else p.est_pickup_cents) + toDollars(p.est_drive_cents) + toDollars(p.est_bonus_cents), toDollars(p.cap_cents)) else 0L
    /**
     * Placement parts in whole dollars, with placing capped at the job's cap. Pickup parts come
     * straight from the pickup, while pickup and total use the capped pickupQuote. E.g. signs
     * 30000, gas 4000, bonus 5000 and cap 35000 → placing min(390, 350) = 350.
     */
    private fun quote(j: JobOut): Quote? {
        val z = j.zone ?: return null
        if (z.est_cents <= 0) return null
        val s = z.est_sign_cents; val d = z.est_drive_cents; val b = z.est_bonus_cents
        val placing = minOf(toDollars(s) + toDollars(d) + toDollars(b), toDollars(j.cap_cents))
        val p = j.pickup
        val ps = p?.est_pickup_cents ?: 0; val pd = p?.est_drive_cents ?: 0; val pb = p?.est_bonus_cents ?: 0
        return Quote(toDollars(s), toDollars(d), toDollars(b), placing, toDollars(ps), toDollars(pd), toDollars(pb), pickupQuote(p), placing + pickupQuote(p))
    }
    /**
     * Formats with pattern "EEE M/d" in the device's time zone; null or unparseable input gives
     * "?".
     */
    fun fmtDay(iso: String?): String = iso?.let {
        runCatching { OffsetDateTime.parse(it).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("EEE M/d")) }.getOrNull()
    } ?: "?"
    /**
     * Due date, falling back to the window end.
     */
    fun dueDay(j: JobOut): String = fmtDay(j.due_by ?: j.window_end)
    private fun payoutLine(glance: Boolean = false): String {
        // One line on how the money gets sent; `glance` gives the shorter form without the period.
        if (payoutMethod.isBlank()) return if (glance) "Set up how you want to be paid and the office sends it"
            else "Set up how you want to be paid — Stripe or PayPal — and the office sends it."
        if (!payoutReady) return "Finish your ${payoutMethod.replaceFirstChar { it.uppercase() }} setup so the office can send it" + if (glance) "" else "."
        return "The office sends it by ${payoutMethod.replaceFirstChar { it.uppercase() }}" + if (glance) "" else "."
    }

    // "Get paid" on the jobs list. The money is a manual payout — the office
    // sends it; there is no in-app button that moves money. Figure out the
    // truth of this contractor's case first (method + whether it's actually
    // live), then say exactly that in the app.
    //   owedCents — the amount the office sends to this contractor.
    //   heldCents — the part of this job's pay that's being HELD until the
    //   signs are picked up — said out loud so a two-part payout never looks
    //   like it shorted you.
    private fun getPaidTap(owedCents: Int, heldCents: Int = 0) {
        if (payoutMethod.isBlank() || !payoutReady) {
            // Nothing on file (or it can't actually receive money) — open the
            // payout sheet.
            PayoutSheet().show(supportFragmentManager, "payout")
            return
        }
        val who = payoutMethod.replaceFirstChar { it.uppercase() }
        val level = app.prefs.config?.contractor?.level
        // Owed cents with two decimals, e.g. 12550 → "$125.50".
        val amt = "\$%.2f".format(owedCents / 100.0)
        // How long until it lands. Be honest about it: nobody is rushing it.
        val speed = if (payoutMethod == "stripe") {
            " Stripe puts it in your bank on its normal schedule, usually one to two days after the office sends it."
        } else ""
        // The two-part explanation, only when part of the pay is being held.
        val held = if (heldCents > 0) {
            // The trial explanation applies to any level other than journeyman.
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

    // ── Contractor agreement: shown the first time, then again whenever the
    //    agreement version changes. ───────────────────────────────────────────

    private fun agreementGate(then: () -> Unit): Boolean {
        // Passes when there is no contractor config, no current version, or the accepted version
        // matches. Otherwise it shows the dialog and returns false.
        val c = app.prefs.config?.contractor ?: return true
        if (c.agreement_version.isBlank() || c.my_agreement_version == c.agreement_version) return true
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
                    // The accepted version is recorded first; then() re-enters the caller, which
                    // re-runs every gate before continuing. True means proceed now; false means a
                    // dialog is up.
                    recordAgreement(this@JobsActivity, c) { then() }
                }
            }
            .show()
        ScreenMirror.track(dlg)
        return false
    }

    // ── License gate: required before the first job. ─────────────────────────

    private fun licenseGate(): Boolean {
        // Only an explicit false blocks; a null config or flag passes.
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
        // Gates in order: compass, license, agreement. The agreement gate receives request(j)
        // itself, so after recording it re-runs all three.
        if (!compassReady()) return
        if (!licenseGate()) return
        if (!agreementGate { request(j) }) return
        val name = j.show?.name
        val nSigns = j.sign_count
        val dates = "${fmtDay(j.window_start)} to ${dueDay(j)}"
        // Earning potential, only for jobs that pay for the pickup.
        val q = quote(j)
        // Earning text only when the quote pays for the pickup. The hourly figure leaves out both
        // gas amounts, which are then named as extra.
        val potential = if (q != null && q.pickup > 0L) {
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
            .setPositiveButton("Take it") { _, _ -> lifecycleScope.launch { TakeJobAction(this@JobsActivity, j).run() } }
            .setNegativeButton("Not now", null)
            .show()
        ScreenMirror.track(dlg)
    }

    // ── Job map ──────────────────────────────────────────────────────────────

    fun openMap(j: JobOut) {
        // The subtitle carries sign count, estimated pay and loop miles when the job has a zone,
        // and is empty otherwise.
        val z = j.zone
        startActivity(Intent(this, JobMapActivity::class.java)
            .putExtra("job_id", j.id)
            .putExtra("title", "${j.show?.name ?: "Job"} · ${z?.name ?: ""}")
            .putExtra("sub", if (z != null) "${j.sign_count} signs · est. ${usd(z.est_cents)}" + (z.loop_miles?.let { " · ${it.toInt()} mi" } ?: "") else ""))
    }

    /** Text explaining why the job can't be started at this time, or null when
     *  its window allows starting now. */
    private fun windowBlock(j: JobOut): String? {
        val fmt = DateTimeFormatter.ofPattern("EEE M/d h:mm a")
        val ws = j.window_start?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
        val we = j.window_end?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
        val now = OffsetDateTime.now()
        val fmtS = ws?.atZoneSameInstant(ZoneId.systemDefault())?.format(fmt)
        return when {
            // A pickup whose parent isn't complete or paid waits for it, whatever the clock says.
            // A missing parent_status skips this check.
            j.kind == "pickup" && j.parent_status != null &&
                j.parent_status !in listOf("complete", "paid") ->
                "Finish putting the signs out first. The pickup opens when the show closes${fmtS?.let { ", $it" } ?: ""}."
            ws == null -> null
            now.isBefore(ws) ->
                if (j.kind == "pickup")
                    "Pickup opens ${fmtS}, when the show closes. The sooner you start after that, the more of your signs are still out there."
                else
                    "This job opens ${fmtS}. You can look at the route and the photos now, and start placing then."
            // Only placements are blocked after the window ends; a pickup past its end can still
            // start.
            we != null && now.isAfter(we) && j.kind != "pickup" ->
                "This job's window closed ${we.atZoneSameInstant(ZoneId.systemDefault()).format(fmt)}."
            else -> null
        }
    }

    /** Returns true when jobs can be worked: the circle photo isn't required, or
     *  the phone has a compass. Otherwise shows why not and returns false. */
    private fun compassReady(): Boolean {
        // Not required by the rules? then no compass needed.
        val circleNotNeeded = (app.prefs.config?.scoring?.get("sign_photo_circle") ?: 1.0) < 0.5
        // A sign_photo_circle value below 0.5 turns the circle photo off. When it is missing it
        // counts as 1.0, and the compass is required.
        if (circleNotNeeded || Compass.has(this)) return true
        val d = MaterialAlertDialogBuilder(this)
            .setTitle("No compass on this phone")
            .setMessage(
                "This phone has no compass. Every job sign needs the circle photo, " +
                "which uses the compass to know which way the camera is facing, " +
                "so jobs can't be worked from this phone. Use a phone with a " +
                "compass (nearly all phones made since 2012 have one)."
            )
            .setPositiveButton("OK", null).show()
        ScreenMirror.track(d)
        return false
    }

    /** Requests location, camera and (Android 13+) notification permissions that
     *  are still missing. Returns true if all are granted; otherwise keeps [then]
     *  for after the request and returns false. */
    private fun permGate(then: () -> Unit): Boolean {
        // Only permissions not yet granted are requested; POST_NOTIFICATIONS is asked only on API
        // 33 and up.
        val needed = buildList {
            if (ContextCompat.checkSelfPermission(this@JobsActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                add(Manifest.permission.ACCESS_FINE_LOCATION)
            if (ContextCompat.checkSelfPermission(this@JobsActivity,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(this@JobsActivity,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (needed.isEmpty()) return true
        // Only one callback is kept; a second call before the result arrives replaces it.
        afterPerms = then
        permLauncher.launch(needed.toTypedArray())
        return false
    }

    /**
     * Checks in order: compass, permissions (re-entering here once granted), route approval, then
     * the time window. Test mode can bypass only the window.
     */
    private fun startJob(j: JobOut) {
        if (!compassReady()) return
        if (!permGate { startJob(j) }) return
        // An unapproved route blocks unless a shift is already running for this job.
        if (!j.route_approved &&
            (app.prefs.currentShiftId == null || app.prefs.currentJobId != j.id)) {
            val d = MaterialAlertDialogBuilder(this)
                .setTitle("Route being checked")
                .setMessage("The office is still checking this route — you'll get a nudge in chat when you can start.")
                .setPositiveButton("OK", null).show()
            ScreenMirror.track(d)
            return
        }
        windowBlock(j)?.let { msg ->
            val d = MaterialAlertDialogBuilder(this)
                .setTitle("Not yet")
                .setMessage(msg + if (app.prefs.isTestMode)
                    "\n\nTest mode: you can rehearse anyway; nothing is paid." else "")
                .setPositiveButton("OK", null)
                .also {
                    if (app.prefs.isTestMode) it.setNegativeButton("Start anyway (test)") { _, _ ->
                        reallyStart(j)
                    }
                }
                .show()
            ScreenMirror.track(d)
            return
        }
        reallyStart(j)
    }

    /**
     * The current job and show are stored before MainActivity opens with the job id and a pickup
     * flag; this screen then closes.
     */
    private fun reallyStart(j: JobOut) {
        app.prefs.currentJobId = j.id; j.show?.let { app.prefs.currentShowId = it.id }
        startActivity(Intent(this, MainActivity::class.java)
            .putExtra("start_job", j.id).putExtra("pickup", j.kind == "pickup"))
        finish()
    }

    /**
     * Whole-dollar figures for one job: signs, gas, bonus and the capped placing pay; pickup
     * signs, gas and bonus; the capped pickup total; and total = placing + pickup.
     */
    data class Quote(
        val signs: Long, val gas: Long, val bonus: Long, val placing: Long,
        val pSigns: Long, val pGas: Long, val pBonus: Long, val pickup: Long,
        val total: Long
    )

    /**
     * getPaid needs a done, approved job with owed money and a label other than PAID.
     */
    data class Standing(
        val text: String, val color: Int,
        val owed: Int, val heldBack: Int,
        val approved: Boolean, val done: Boolean, val mine: Boolean
    ) { val getPaid: Boolean get() = done && approved && owed > 0 && text != "PAID" }
}

/** The office's refusal of the session: it no longer takes it (401) or paused the account; null for any other failure. */
internal fun Throwable.sessionRefused(): ApiException? =
    (this as? ApiException)?.takeIf { it.code == 401 || (it.code == 403 && it.message?.contains("suspended") == true) }

/** After [refusal]: sign out, say why and go to sign-in. */
internal fun AppCompatActivity.signOutRefused(refusal: ApiException) {
    // The stored session is cleared first; the toast then picks its text by code, 401 versus
    // paused.
    App.instance.prefs.logout()
    Toast.makeText(
        this,
        if (refusal.code == 401) "Your account is no longer active. Sign in or sign up again."
        else "The office has paused your account.",
        Toast.LENGTH_LONG,
    ).show()
    // The sign-in screen opens with the contractor flag, and this activity closes.
    startActivity(
        Intent(this, LoginActivity::class.java)
            .putExtra("contractor", true)
    )
    finish()
}
