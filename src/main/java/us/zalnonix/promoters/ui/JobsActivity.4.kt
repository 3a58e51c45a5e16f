package us.zalnonix.promoters.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.databinding.ActivityJobsBinding
import us.zalnonix.promoters.location.LocationService
import us.zalnonix.promoters.net.ApiException

class JobsActivity : AppCompatActivity() {
    private lateinit var b: ActivityJobsBinding
    private var mineTab = false  // which sub-tab is showing: the board or the promoter's own jobs
    // Payout state, refreshed by each load().
    private var payoutMethod: String? = null
    private var payoutReady = false

    companion object {
        @JvmStatic @Volatile var jumpToMine = false
        // Whether the welcome card was closed in this process; resets when the process dies.
        @JvmStatic @Volatile var welcomeClosed = false
    }

    fun load() {
        b.status.text = "Loading…"
        lifecycleScope.launch {
            val p = withContext(Dispatchers.IO) { fetchPayout(this@JobsActivity) }
            // A null payout leaves the last known method and ready flag in place rather than
            // clearing them.
            if (p != null) { payoutMethod = p.method; payoutReady = p.ready }
            val me = LocationService.latest.value
            // runCatching turns a thrown fetch into a failed result, so the error branch below
            // handles both exceptions and a missing jobs list.
            val out = runCatching { withContext(Dispatchers.IO) { fetchJobs(this@JobsActivity, me) } }
            val jobs = out.getOrNull()?.jobs ?: run {
                // An account still awaiting approval gets its own message instead of a network error.
                welcomeCard(null)
                // Only an ApiException whose message is "awaiting_approval" gets the approval
                // text. Any other ApiException shows its code, and any other failure or a null
                // result shows the generic line.
                b.status.text = (out.exceptionOrNull() as? ApiException)?.let {
                    if (it.message == "awaiting_approval") "The office hasn't approved your account yet."
                    else "Couldn't load jobs (${it.code})."
                } ?: "Can't reach the office right now."
                return@launch
            }
            // Rows are cleared only after a successful fetch, so a failed reload leaves the
            // previous list on screen.
            b.list.removeAllViews()
            // Deep link to a single job.
            if (jobId != 0) {
                val j = jobs.find { it.id == jobId }
                // A job without its own zone takes the zone name of its parent job.
                b.heading.text = j?.let { jobTitle(it, it.zone?.name ?: it.parent_job_id?.let { pid -> jobs.find { jj -> jj.id == pid }?.zone?.name }) } ?: "Job"
                b.summary.text = when {
                    j == null -> ""
                    j.status in listOf("complete", "paid") -> ""
                    j.zone != null -> "Tap the map to zoom in on the route. Place the signs on the yellow dots and you get full pay."
                    else -> ""
                }
                b.status.text = if (j == null) "That job isn't on the board any more." else ""
                // The zone-name map keys each job id to its own zone name. Jobs without a zone are
                // left out.
                if (j != null) b.list.addView(row(j, jobs.mapNotNull { jj -> jj.zone?.name?.let { jj.id to it } }.toMap()).root)
                // openJob runs only for jobs still "open". It starts after the row is added and is
                // a child of this lifecycleScope job, so it is cancelled along with it.
                if (j != null && j.status == "open") launch(Dispatchers.IO) { openJob(this@JobsActivity, j) }
                return@launch
            }
            // Deep link to one show: only that show's jobs.
            if (showId != 0) {
                val mine = jobs.filter { it.show?.id == showId }
                val show = mine.firstOrNull()?.show
                b.heading.text = show?.name ?: "Jobs"
                // Where and when the show runs.
                b.summary.text = show?.let {
                    listOfNotNull(
                        it.venue.ifBlank { null },
                        it.address.ifBlank { null },
                        listOfNotNull(it.city.ifBlank { null }, it.state.ifBlank { null }).joinToString(", ").ifBlank { null },
                    ).joinToString(" · ") + "\nShow ${fmtDay(it.starts_on)} – ${fmtDay(it.ends_on)}. " +
                        "Each job is 100 signs on its own route. Tap one for the full pay breakdown and the map."
                } ?: ""
                // With no matching jobs there is no show to read, so the heading falls back to
                // "Jobs" and the summary is blank.
                b.status.text = if (mine.isEmpty()) "No jobs left for this show." else ""
                val zoneNames = jobs.mapNotNull { jj -> jj.zone?.name?.let { jj.id to it } }.toMap()
                byWhen(mine).forEach { b.list.addView(summaryRow(it, zoneNames = zoneNames).root) }
                return@launch
            }
            paintTabs()
            welcomeCard(jobs)
            referralCard()
            if (mineTab) {
                // A pickup whose parent job is also in the list is not a row of its own.
                // A completed placement is shown as its pickup while that pickup is
                // assigned, active, complete or paid.
                val mineFromServer = jobs.filter {
                    // These statuses mark a job as taken by this promoter. Open jobs never appear
                    // on this tab.
                    it.status in listOf("assigned", "active", "complete", "paid")
                }
                // If two pickups share a parent, associateBy keeps the last one.
                val pickupByParent = mineFromServer
                    .filter { it.kind == "pickup" && it.parent_job_id != null }
                    .associateBy { it.parent_job_id!! }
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
                mine.forEach {
                    b.list.addView(summaryRow(it, true).root)
                }
            } else {
                b.heading.text = "Job Board"
                b.summary.text = "Each job is 100 signs on one route: put them out before the show, pick them back up after. Paid twice, plus gas money and a bonus. Tap a job to see the pay and take it."
                b.status.text = if (jobs.isEmpty()) "No jobs posted right now — check back soon." else ""
                val zoneNames = jobs.mapNotNull { it.zone?.name?.let { n -> it.id to n } }.toMap()
                // Jobs are grouped under one header per show.
                jobs.groupBy { it.show?.id ?: 0 }
                    .values
                    .sortedWith(compareBy({ showPhase(it) }, { showStartDay(it) }))
                    .forEach { g ->
                        b.list.addView(showHeader(g).root)
                        // Completed or paid jobs other than placements drop off the Board.
                        byWhen(g.filterNot {
                            it.status in listOf("complete", "paid") && it.kind != "placement"
                        })
                            .forEach { b.list.addView(summaryRow(it, zoneNames = zoneNames).root) }
                    }
            }
        }
    }

}
