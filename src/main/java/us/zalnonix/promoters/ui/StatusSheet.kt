/*
 * Builds a bottom sheet that summarises the current shift, the selected show, pending uploads and
 * GPS, and for contractors their pay. Everything is read from app prefs and config when the view
 * is created, and the buttons are wired then. One coroutine on the view lifecycle loads signs,
 * shift, positions, events and queue counts from the DAO on the IO dispatcher and writes a "today"
 * block and a show block. It then appends server pay and contractor earnings to those blocks when
 * the API calls succeed. The binding lives only between onCreateView and onDestroyView, so later
 * writes check it first.
 */
package us.zalnonix.promoters.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.databinding.SheetStatusBinding
import us.zalnonix.promoters.location.LocationService
import us.zalnonix.promoters.rules.Milestones
import us.zalnonix.promoters.rules.Pace
import us.zalnonix.promoters.rules.Summary
import us.zalnonix.promoters.sync.SyncScheduler

/** Status of the current shift, the show, uploads and pay. */
class StatusSheet : BottomSheetDialogFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; b throws if read outside that window.
     */
    private var _b: SheetStatusBinding? = null
    private val b get() = _b!!
    private val app get() = App.instance

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View { _b = SheetStatusBinding.inflate(inflater, container, false); return b.root }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Config may be null, in which case scoring falls back to an empty map and every threshold
        // below uses its hard-coded default.
        val cfg = app.prefs.config
        val sc = cfg?.scoring ?: emptyMap()
        val show = cfg?.shows?.find { it.id == app.prefs.currentShowId }
        b.title.text = app.prefs.promoterName
        b.subtitle.text = show?.let { "${it.name} — ${it.city}, ${it.state}" } ?: "No show selected"
        b.close.setOnClickListener { dismiss() }
        b.sync.setOnClickListener {
            SyncScheduler.soon(requireContext()); Toast.makeText(context, "Uploading now…", Toast.LENGTH_SHORT).show()
        }
        b.fuelHistory.setOnClickListener {
            startActivity(Intent(requireContext(), FuelActivity::class.java))
        }
        // Contractors swap the fuel history button for the get-paid button; others keep the
        // layout's defaults.
        if (app.prefs.isContractor) { b.fuelHistory.visibility = View.GONE; b.getPaid.visibility = View.VISIBLE }
        // The sheet dismisses itself before opening the next sheet on the same parent manager.
        b.getPaid.setOnClickListener { dismiss(); PayoutSheet().show(parentFragmentManager, "payout") }
        b.points.setOnClickListener { dismiss(); StatsSheet().show(parentFragmentManager, "stats") }

        // Ids are read once here, so the coroutine works on the show and shift that were current
        // when the sheet opened.
        val showId = app.prefs.currentShowId; val shiftId = app.prefs.currentShiftId

        viewLifecycleOwner.lifecycleScope.launch {
            val dao = app.db.dao(); val now = Instant.now()
            // The five results come back packed in Five and are destructured by position, so the
            // order here must match the constructor call below.
            val (mine, shift, trail, events, queued) = withContext(Dispatchers.IO) {
                // A show id of zero or less means no show, which leaves the sign list empty.
                val mine = if (showId > 0) dao.mySignsNow(showId) else emptyList()
                val shift = shiftId?.let { dao.shift(it) }
                // A position with an unparseable timestamp is skipped, not fatal.
                val fixes = shiftId?.let { sid ->
                    dao.positionsForShift(sid)?.mapNotNull {
                        runCatching { Instant.parse(it.ts) }.getOrNull()
                            ?.let { t -> Triple(t, it.lat, it.lon) }
                    }
                }.orEmpty()
                val events = shiftId?.let { dao.eventsForShift(it) }.orEmpty()
                // The trail is built only from positions whose timestamps parsed.
                val trail = Summary.trail(fixes)
                // The last value is a pair of queue sizes: unsynced sign events first, unsynced
                // positions second.
                Five(mine, shift, trail, events, dao.unsyncedEvents().size to dao.unsyncedPositions().size)
            }
            // A shift whose start time does not parse is reported as no shift running.
            val shiftStart = shift?.startedAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
            b.today.text = if (shift == null || shiftStart == null) "No shift running. Tap Start shift to begin." else {
                val sentIds = mine.associateBy { it.id }
                // A placed event counts only if the server did not reject it and its sign is among
                // this show's current signs.
                val placedEvents = events.filter { it.kind == "placed" && it.serverStatus != "rejected" && it.signId in sentIds }
                val placedSigns = placedEvents.mapNotNull { sentIds[it.signId] }
                val placed = placedSigns.size
                val yard = placedSigns.count { it.signType == "yard" }
                val banner = placedSigns.count { it.signType == "banner" }
                // Pick-ups and deletions are counted over all of the shift's events, with no show
                // or status filter.
                val recovered = events.count { it.kind == "picked_up" }
                val deleted = events.count { it.kind == "deleted" }
                val hours = Summary.hoursBetween(shiftStart, now)
                // First and last times follow the order the DAO returned the events in.
                val firstAt = placedEvents.firstOrNull()?.ts?.let { runCatching { Instant.parse(it) }.getOrNull() }
                val last = placedEvents.lastOrNull()?.ts?.let { runCatching { Instant.parse(it) }.getOrNull() }
                val lines = mutableListOf<String>()
                lines += buildString {
                    append("On shift since ${Summary.fmtTime(shiftStart)} (")
                    append("%.1f".format(hours)); append(" h)")
                }
                lines += when {
                    placed == 0 -> "No signs placed yet today"
                    else -> buildString {
                        append("Placed $placed sign${if (placed == 1) "" else "s"}")
                        if (banner > 0) append(" ($yard yard, $banner banner)")
                        // The rate appears only after half an hour; for example 12 signs over 3.0
                        // h gives "4 an hour".
                        if (hours >= 0.5) append(" · ${"%.0f".format(placed / hours)} an hour")
                    }
                }
                // A first and last time line is shown only when there is more than one placement
                // to span.
                if (firstAt != null && last != null && placed > 1) {
                    lines += "First at ${Summary.fmtTime(firstAt)}, last at ${Summary.fmtTime(last)}"
                }
                if (recovered > 0) lines += "Picked up $recovered sign${if (recovered == 1) "" else "s"}"
                if (deleted > 0) lines += "Deleted $deleted misplaced pin${if (deleted == 1) "" else "s"} (not counted)"
                // Driving is reported from half a mile up, and the longest stop only when it
                // reached 20 minutes.
                if (trail.miles >= 0.5) {
                    lines += buildString {
                        append("Drove "); append("%.0f".format(trail.miles)); append(" mi")
                        append(" · moving ${Summary.fmtDur(trail.movingMin)}")
                        append(", stopped ${Summary.fmtDur(trail.stoppedMin)}")
                        if (trail.longestStopMin >= 20) append(" (longest stop ${Summary.fmtDur(trail.longestStopMin)})")
                    }
                }
                // Shift-sized target; "yard_budget" is used for the whole show below.
                val target = (sc["daily_sign_target"] ?: 100.0).toInt()
                // The pace estimate uses only placement times that parse.
                val est = Pace.estimate(placedEvents.mapNotNull { runCatching { Instant.parse(it.ts) }.getOrNull() }, target)
                // The milestone text is flattened to " · " separators, each separator is then
                // turned into an indented new line, and a leading "Shift " is dropped.
                lines += "Shift target: " + Milestones.line(est, shiftStart, now).replace("\n", " · ").replace(" · ", "\n   ").removePrefix("Shift ")
                Milestones.reached(placed, target)?.let { lines += "Latest milestone: ${it.name}" }
                // This is a second IO hop inside the else branch, where shift is known to be
                // non-null.
                val stops = withContext(Dispatchers.IO) { dao.fuelStopsForShift(shift.id) }
                if (stops.isNotEmpty()) {
                    val gallons = stops.mapNotNull { it.gallons }.sum()
                    // Totals are summed in cents and then divided, so stops of 4599 and 3000 cents
                    // show as $75.99.
                    val dollars = stops.mapNotNull { it.totalCents }.sum() / 100.0
                    lines += "Fuel: ${stops.size} stop${if (stops.size == 1) "" else "s"}" +
                        (if (gallons > 0) " · ${"%.1f".format(gallons)} gal" else "") +
                        (if (dollars > 0) " · " + "$%.2f".format(dollars) else "")
                }
                // Say why signs the server refused are missing from the count.
                val refused = events.count { it.serverStatus == "rejected" }
                if (refused > 0) lines += "⚠ $refused sign${if (refused == 1) "" else "s"} refused by the server (too far from where you were)"
                lines.joinToString("\n")
            }

            // Show-wide section: your share of everything still standing.
            val active = app.prefs.config?.contractor?.job
                ?.takeIf { app.prefs.currentJobId > 0 && it.id == app.prefs.currentJobId }
            // An active contractor job's sign count is the target only when its id matches the
            // current job id; otherwise yard_budget is used, defaulting to 400.
            val target = active?.sign_count ?: (sc["yard_budget"] ?: 400.0).toInt()
            val bannerBudget = sc["banner_budget"]?.toDouble()
            val yard = mine.filter { it.signType == "yard" }
            val banner = mine.filter { it.signType == "banner" }
            val out = mine.count { it.status == "placed" }
            val recovered = mine.count { it.status == "recovered" }
            val partial = mine.count { it.status == "stripped" }
            val missing = mine.count { it.status == "missing" }
            // Show-wide pace is based on the placement times of yard signs only.
            val est = Pace.estimate(yard.mapNotNull { runCatching { Instant.parse(it.placedAt) }.getOrNull() }, target)
            val lines = mutableListOf<String>()
            lines += "Yard signs: ${yard.size} of $target" + (if (est.remaining > 0) " · ${est.remaining} to go" else " · all placed")
            // workMsLeft is in milliseconds and is divided by 60,000 to get minutes for fmtDur;
            // nothing is shown once no signs remain.
            est.workMsLeft?.takeIf { est.remaining > 0 }?.let { lines += "About ${Summary.fmtDur(it / 60_000)} of placing left at your pace" }
            if (banner.isNotEmpty()) lines += "Banners: ${banner.size}"
            // The start date comes from whichever sign the DAO listed first, formatted in the
            // device's time zone.
            mine.firstOrNull()?.placedAt?.let { runCatching { Instant.parse(it) }.getOrNull() }?.let {
                lines += "Started this show " + it.atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("EEE MMM d"))
            }
            lines += when {
                // The breakdown appears only once some sign has been recovered, stripped or marked
                // missing.
                recovered + partial + missing == 0 -> "$out still out"
                else -> "$out still out · $recovered recovered" +
                    (if (partial > 0) ", $partial partial" else "") +
                    (if (missing > 0) ", $missing missing" else "")
            }
            // The later pay and earnings steps append to this text rather than replacing it.
            b.show.text = lines.joinToString("\n")

            // Sync and location.
            val fix = LocationService.latest.value
            // Queue counts are taken from the IO block, so signs placed while the sheet is open
            // are not reflected.
            b.sync.text = buildString {
                append(if (queued.first == 0 && queued.second == 0) "Everything is synced to the office."
                else "Waiting to upload: ${queued.first} sign events, ${queued.second} positions.")
                if (app.prefs.lastSync.isNotBlank()) {
                    // Stored as "<status> · <ISO time>"; the age comes from the second part.
                    val (head, iso) = app.prefs.lastSync.split(" · ", limit = 2).let { it[0] to it.getOrNull(1) }
                    val age = iso?.let { runCatching { Duration.between(Instant.parse(it), Instant.now()).toMinutes() }.getOrNull() }
                    append("\nLast upload attempt: $head" + if (age != null) " · $age min ago" else "")
                }
                // Accuracy in metres is converted to feet and truncated, so 10 m shows as 32 ft; a
                // missing accuracy shows as 0 ft.
                append(if (fix != null) "\nGPS ±${((fix.accuracyM ?: 0f) * 3.28084f).toInt()} ft" else "\nNo GPS fix")
            }

            // Server-side sign pay for the current show and shift.
            if (showId > 0) runCatching { withContext(Dispatchers.IO) { app.api.myStats(showId, shiftId) } }.getOrNull()?.let { s ->
                if (_b == null) return@let
                // A failed myStats call is swallowed by runCatching and adds nothing; on success
                // the show pay and the optional crew rank go under the show block.
                b.show.text = "${b.show.text}\n" + "Sign pay this show: " + Money.usd(s.show.points) +
                    (s.show.rank?.let { " · #$it of ${s.show.of} on the crew" } ?: "") +
                    " (gas money and bonuses are in Owed below)"
                // Shift pay goes on the today block, and only when the server returned a shift
                // entry.
                s.shift?.let { b.today.text = "${b.today.text}\n" + Money.usd(it.points) + " today" }
            }

            // Contractors also see their earnings.
            if (app.prefs.isContractor) runCatching { withContext(Dispatchers.IO) { app.api.earnings() } }.getOrNull()?.let { e ->
                if (_b == null) return@let
                // Only the first job that is active or assigned is described.
                val job = e.jobs.firstOrNull { it.status == "active" || it.status == "assigned" }
                val bar = buildString {
                    if (job != null) {
                        // Cents are divided by 100.0 and printed with two decimals, so 12345 cents
                        // shows as $123.45.
                        val got = job.earned_cents / 100.0; val cap = job.cap_cents / 100.0
                        // Pickup jobs count accounted-for signs; other jobs count placed ones.
                        val done = if (job.kind == "pickup") job.stats?.let { s -> if (s.accounted >= 0) s.accounted else s.recovered + s.missing } ?: 0
                                   else job.stats?.placed ?: 0
                        // Pickup jobs use the server's own total when it is positive, otherwise
                        // the job's sign count; a negative accounted value makes done fall back to
                        // recovered plus missing.
                        val of = if (job.kind == "pickup") job.stats?.let { s -> if (s.of > 0) s.of else job.sign_count } ?: job.sign_count
                                 else job.sign_count
                        // For example, 4000 of 10000 cents with 35 of 100 signs reads "This job:
                        // $40.00 of $100.00 · 35/100 signs".
                        append("This job: $" + "%.2f".format(got) + " of $" + "%.2f".format(cap) + " · $done/$of signs\n")
                    }
                    val owed = e.owed_cents / 100.0; val paid = e.paid_cents / 100.0
                    append("Owed: $" + "%.2f".format(owed) + " · Paid: $" + "%.2f".format(paid))
                    // Only shown when something is being held.
                    if (e.held_cents > 0) append(" · Held until pickup: $" + "%.2f".format(e.held_cents / 100.0))
                    append(" · Lifetime: $" + "%.2f".format(e.lifetime_cents / 100.0))
                    // The journeyman check comes before probation; in the trial line,
                    // advance_cents / 100 is integer division, so 2550 shows as $25.
                    e.level?.let { l ->
                        append("\n" + when {
                            l.level == "journeyman" -> "Journeyman promoter — full pay at placing"
                            l.probation -> "On probation — trial terms until the office clears it"
                            else -> "Trial promoter · ${l.jobs_done} of ${l.needed} jobs done · \$${ l.advance_cents / 100}" +
                                " + gas money at placing, the rest at pickup"
                        })
                    }
                }
                // Earnings go under the show block, after any sign pay line added above.
                b.show.text = "${b.show.text}\n" + bar
            }
        }
    }

    /**
     * The binding is dropped here, which is why the API callbacks check _b before writing.
     */
    override fun onDestroyView() { super.onDestroyView(); _b = null }

    // Five values handed back from the IO block.
    private data class Five<A, B, C, D, E>(val a: A, val b: B, val c: C, val d: D, val e: E)
}
