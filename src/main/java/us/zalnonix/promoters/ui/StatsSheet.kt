/*
 * A bottom sheet that shows the signed-in promoter's stats for the current show and shift.
 * onCreateView inflates a view binding, and onViewCreated fills the header from prefs, loads the
 * route image, wires the short-sign and "How pay works" buttons, and then fetches stats off the
 * main thread. render turns the reply into tiles appended to a grid in call order, a note placed
 * under that grid, a last-sign line and a text leaderboard. newInstance packs job lines and route
 * miles into the arguments that onViewCreated and render read back. The binding is cleared in
 * onDestroyView, so late coroutine and callback results check it for null first.
 */
package us.zalnonix.promoters.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.ScreenMirror
import us.zalnonix.promoters.data.JobMaps
import us.zalnonix.promoters.databinding.SheetStatsBinding
import us.zalnonix.promoters.net.MyStatsOut

/**
 * "My stats" — today's pace against the daily target, shift and show earnings,
 * rank, budgets and the show leaderboard.
 */

class StatsSheet : BottomSheetDialogFragment() {

    /**
     * Set in onCreateView and nulled in onDestroyView; async work tests this field instead of b,
     * because b throws once the view is gone.
     */
    private var _b: SheetStatsBinding? = null
    /**
     * Use b only between onCreateView and onDestroyView; anywhere else the !! throws.
     */
    private val b get() = _b!!
    private val app get() = App.instance

    /**
     * Built up during render and shown by showStarNote; a blank value means no note row is added.
     */
    private var starNote = ""

    override fun onCreateView(inflater: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        _b = SheetStatsBinding.inflate(inflater, c, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If config is missing or no show matches the current id, the title is just the promoter
        // name.
        val show = app.prefs.config?.shows?.firstOrNull { it.id == app.prefs.currentShowId }
        b.title.text = app.prefs.promoterName + (show?.let { "\n${it.name} — ${it.city}, ${it.state}" } ?: "")
        b.status.text = "Loading…"
        // Each entry is "label|value"; for example "Zone|North" is shown as "Zone: North", and an
        // entry without "|" shows as "entry: ".
        val jobLines = arguments?.getStringArrayList("job") ?: emptyList()
        val routeJob = app.prefs.currentJobId
        // Route map for the current job; a fresher image replaces it when delivered, unless the
        // view is gone by then.
        if (routeJob > 0) viewLifecycleOwner.lifecycleScope.launch {
            // The fresh-image lambda posts to the view's thread and goes through _b? each time, so
            // an image that arrives after the view is destroyed is dropped.
            JobMaps.get(routeJob, 900, 450) { fresh -> _b?.route?.post { _b?.route?.setImageBitmap(fresh) } }.let { bmp ->
                if (bmp != null && _b != null) {
                    b.route.visibility = View.VISIBLE
                    b.route.setImageBitmap(bmp)
                    // Tap opens the job map.
                    b.route.setOnClickListener {
                        // routeJob is captured when the sheet opens, so the tap opens that job
                        // even if the current job changes later.
                        startActivity(
                            Intent(requireContext(), JobMapActivity::class.java)
                                .putExtra("job_id", routeJob)
                                .putExtra("title", "My route"),
                        )
                    }
                }
            }
        }
        if (jobLines.isNotEmpty()) {
            b.job.visibility = View.VISIBLE
            b.job.text = jobLines.joinToString("\n") { "${it.substringBefore("|")}: ${it.substringAfter("|", "")}" }
        }
        // Short-sign button only on the current placement job.
        val jobId = app.prefs.currentJobId
        val cj = app.prefs.config?.contractor?.job
        // The contractor job must be the current job and of kind "placement"; a job id of 0 or
        // less never shows the button.
        if (jobId > 0 && cj != null && cj.id == jobId && cj.kind == "placement") {
            b.shortSign.visibility = View.VISIBLE
            b.shortSign.setOnClickListener {
                // This sheet closes before the shortfall sheet opens, so the two are never shown
                // together.
                dismiss()
                // Cap from the scoring config, 3 when unset.
                val cap = (app.prefs.config?.scoring?.get("shortfall_max") ?: 3.0).toInt()
                ShortfallSheet.newInstance(jobId, cap).show(parentFragmentManager, "shortfall")
            }
        }

        b.how.setOnClickListener {
            // Each figure in the dialog comes from the scoring or thresholds map at tap time, with
            // a fixed fallback when the key or map is absent, so the text tracks the current
            // config.
            val sc = app.prefs.config?.scoring ?: emptyMap()
            val th = app.prefs.config?.thresholds ?: emptyMap()
            val ppi = sc["points_per_impression"] ?: 0.01
            val full = (th["venue_full_miles"] ?: 30.0).toInt()
            // Fractions become whole percents by truncation; for example 0.1 gives 10 and 0.155
            // gives 15.
            val pctMin = ((th["venue_min_factor"] ?: 0.1) * 100).toInt()
            val maxMi = (th["max_venue_miles"] ?: 100.0).toInt()
            val vbN = (sc["venue_bonus_count"] ?: 4.0).toInt()
            // Kept as text so a radius such as 0.5 is not truncated to 0.
            val vbRadius = (sc["venue_bonus_radius_miles"] ?: 0.5).toString()
            val vbMult = (sc["venue_bonus_multiplier"] ?: 2.0).toInt()
            val popMax = sc["pop_max_factor"] ?: 1.5
            val spotPct = ((sc["hotspot_bonus_per"] ?: 0.15) * 100).toInt()
            val spotCap = sc["hotspot_max_factor"] ?: 2.5
            val mwF = sc["motorway_factor"] ?: 0.3
            val mwCap = (sc["motorway_max_points"] ?: 200.0).toInt()
            val rampF = sc["ramp_factor"] ?: 1.5
            val banner = (sc["banner_multiplier"] ?: 3.0).toInt()
            val dupPct = ((sc["dup_touch_factor"] ?: 0.5) * 100).toInt()
            val dupFloor = ((sc["dup_min_factor"] ?: 0.05) * 100).toInt()
            val l4 = sc["lead_4plus"] ?: 1.5
            val l3 = sc["lead_3"] ?: 1.25
            val l2 = sc["lead_2"] ?: 1.0
            val l1 = sc["lead_1"] ?: 0.9
            val l0 = sc["lead_0"] ?: 0.8
            val dayH = (sc["lead_day_start_hour"] ?: 6.0).toInt()
            val cap = (sc["max_placement_points"] ?: 400.0).toInt()
            val threshPct = (sc["grade_bonus_min_pct"] ?: 95.0).toInt()
            // Cents become whole dollars; for example 10000 gives 100.
            val gradeBonus = ((sc["grade_bonus_cents"] ?: 10000.0) / 100).toInt()
            val loopCap = (sc["max_placement_points"] ?: 400.0).toInt()
            // The paragraph is added only when pay_equalize_hourly is positive; otherwise an empty
            // string leaves the message unchanged.
            val signPayLine = if ((sc["pay_equalize_hourly"] ?: 0.0) > 0.0) {
                "• Same pay per hour (Morgan 2026-10-10): on a planned show every zone's signs pay one flat amount each, set so each job pays the same per hour across the show (signs and bonuses over the trips' estimated hours; gas money on top). A long rural loop earns like a quick one in town. The points above still rank you; the flat amount is what the job pays.\n"
            } else {
                ""
            }
            val retrievalPct = (sc["pickup_est_recovery_pct"] ?: 50.0).toInt()
            val pickupBonus = ((sc["pickup_bonus_cents"] ?: 10000.0) / 100).toInt()
            val pickupMin = (sc["pickup_bonus_min_pct"] ?: 95.0).toInt()
            val pRec = (sc["pickup_recovered_pts"] ?: 200.0).toInt()
            val pLost = (sc["pickup_missing_pts"] ?: 100.0).toInt()
            val bFace = (sc["banner_face_pts"] ?: 600.0).toInt()
            val bFaceLost = (sc["banner_face_missing_pts"] ?: 300.0).toInt()
            val bNet = (sc["banner_netting_pts"] ?: 200.0).toInt()
            val bTpost = sc["banner_tpost_pts"] ?: 200.0
            // The worked base example in the text is 10000 × ppi; at the 0.01 fallback that is 100
            // pts.
            val howDlg = AlertDialog.Builder(requireContext())
                .setTitle("How pay works")
                .setMessage(
                    Money.depts(
                        "Pay follows likely show-goers, not sign count.\n\n" +
                            "• Roads are coloured by what a sign there is worth: grey under 15¢, green 15¢+, lime 50¢+, yellow $1+, orange $2+, red $4+. The glow around a sign = sign pollution (already taken; its colour is yours to pick in Map settings).\n" +
                            "• Base = cars/day on the road × $ppi. A 10,000-car road ≈ ${(10000 * ppi).toInt()} pts.\n" +
                            "• Full credit within $full mi of the venue, fading to $pctMin% at $maxMi mi. Nothing beyond that.\n" +
                            "• Venue bonus: your first $vbN signs within $vbRadius mi of the venue pay ×$vbMult.\n" +
                            "• Town bonus up to ×$popMax near bigger towns.\n" +
                            "• Businesses: every hot spot (purple dot: gas, grocery, auto parts, fast food, bank…) inside your sign's zone adds +$spotPct%, up to ×$spotCap.\n" +
                            "• Road type: interstates ×$mwF (fast traffic) and never more than $mwCap pts; exit ramps ×$rampF.\n" +
                            "• Banners ×$banner.\n" +
                            "• Sign pollution: every sign has a zone (bigger on rural roads, smaller in town and near businesses). If your zone touches another sign's zone you get $dupPct%, falling fast to $dupFloor% right on top of it — a sign well inside another sign's zone earns almost nothing.\n" +
                            "• Lead time: the sooner a sign is out, the more days it's seen. 4+ days before the show ×$l4, 3 days ×$l3, 2 days ×$l2, the day before ×$l1, show day ×$l0. Days flip at $dayH AM, so an all-nighter still counts as the day you started.\n" +
                            "• No single sign pays more than $cap points at placement.\n" +
                            "• A-grade bonus: a placement job whose QA grade is $threshPct% or better (that share of your signs with a photo whose GPS and clock match the pin) pays a flat \$$gradeBonus. Signs plus drive pay never add up to more than \$$loopCap on a job; the bonus goes on top of that, so a job of all-$4 signs is $400 + $100 with no mileage.\n" +
                            signPayLine +
                            "• Pickup job: every placement job comes with its pickup after the show, same contractor. Quoted at a $retrievalPct% retrieval rate plus gas money for the loop (signs + gas money never past $400 on either half), and a flat \$$pickupBonus bonus when $pickupMin%+ of your placed signs are accounted for (back, or reported missing with a photo).\n" +
                            "• Pickup never takes points away. Yard sign: face came back +$pRec, gone +$pLost (the stake doesn't change points). Banner: each part pays — banner back +$bFace (gone +$bFaceLost), netting +$bNet, each T-post +${bTpost.toInt()}.\n\n" +
                            "The pin card shows the exact breakdown before you confirm.",
                    ),
                )
                .setPositiveButton("Got it", null)
                .show()
            ScreenMirror.track(howDlg)
        }

        // Any exception from the request, including a network failure, becomes null and produces
        // the offline message instead of a crash.
        viewLifecycleOwner.lifecycleScope.launch {
            val showId = app.prefs.currentShowId
            val r = try { withContext(Dispatchers.IO) { app.api.myStats(showId, app.prefs.currentShiftId) } }
                    catch (e: Throwable) { null }
            // The network call can outlast the view, so stop before touching b.
            if (_b == null) return@launch
            if (r == null) { b.status.text = "No connection — stats update when you're back online."; return@launch }
            render(r)
        }
    }

    /** Puts the star note as a muted line right under the tiles grid,
     *  replacing any earlier one. */
    private fun showStarNote() {
        // The note needs the grid's parent container; without a ViewGroup parent, no note is
        // shown.
        val col = b.tiles.parent as? ViewGroup ?: return
        // Removing the tagged view first keeps repeated calls from stacking several notes.
        col.findViewWithTag<TextView>("starNote")?.let(col::removeView)
        if (starNote.isBlank()) return
        val tv = TextView(context).apply {
            tag = "starNote"
            text = starNote
            textSize = 12f
            setTextColor(0xFF9A9AA3.toInt())
            setPadding(8, 2, 8, 8)
        }
        // One row below the big-numbers grid, full width.
        col.addView(tv, col.indexOfChild(b.tiles) + 1)
    }

    /** Adds one label/value tile to the stats grid. */
    private fun tile(label: String, value: String, color: Int = 0xFFECECEC.toInt()) {
        // Each cell asks for width 0 with column weight 1, so the cells in a row split the width
        // evenly.
        val cell = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(8, 10, 8, 10)
            layoutParams = GridLayout.LayoutParams().apply {
                width = 0; columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
            }
        }
        cell.addView(TextView(context).apply { text = label; textSize = 12f; setTextColor(0xFF9A9AA3.toInt()) })
        cell.addView(TextView(context).apply {
            text = value; textSize = 20f; setTextColor(color); setTypeface(null, Typeface.BOLD)
        })
        b.tiles.addView(cell)
    }

    /**
     * Tiles are appended in the order the calls below run, and that order sets their grid
     * positions.
     */
    private fun render(r: MyStatsOut) {
        b.status.text = ""
        val sh = r.shift
        val show = r.show
        val t = r.targets

        if (sh != null) {
            // Progress out of 1000, capped there.
            val pct = (if (t.daily_signs > 0) sh.signs * 1000.0 / t.daily_signs else 0.0)
                .roundToInt().coerceAtMost(1000)
            // Hours worked leave breaks out; say how much and list each one.
            // "h of breaks" collapses to "h of break" when only one break exists.
            val breaksTxt = if (sh.break_hours >= 0.25) {
                " (${"%.1f".format(sh.break_hours)} h of " +
                    (if (sh.breaks == 1) "break" else "breaks") + " left out)"
            } else ""
            b.pace.text = "Today: ${sh.signs} of ${t.daily_signs} signs · ${"%.1f".format(sh.hours)} h worked" +
                breaksTxt + " · ${sh.signs_per_hour}/h"
            b.paceBar.progress = pct
            if (sh.break_list.isNotEmpty()) {
                val fmt = DateTimeFormatter.ofPattern("h:mm a")
                // The ISO time is converted to the device's zone, and a thin space joins the time
                // to AM/PM; an unparseable value prints as empty.
                fun clock(iso: String) = try {
                    OffsetDateTime.parse(iso)
                        .atZoneSameInstant(ZoneId.systemDefault())
                        .format(fmt).replace(" ", "\u2009")
                } catch (_: Throwable) { "" }
                b.breaks.visibility = View.VISIBLE
                // The "why" is always re-derivable from the row's own numbers:
                // drive-aware rows cite the actual drive.
                b.breaks.text = "Breaks left out of the hours:\n" +
                    sh.break_list.joinToString("\n") { br ->
                        val why = when {
                            br.kind == "asleep" -> "tablet asleep"
                            br.gap_min != null && br.gap_min > br.minutes ->
                                "no signs for ${br.gap_min} min · ${br.gap_min - br.minutes} min " +
                                    "allowed for the ${br.leg_mi ?: 0.0} mi drive"
                            br.kind == "idle" ->
                                "no signs for ${br.gap_min ?: br.minutes} min"
                            else -> "stopped"
                        }
                        // An hour or more is split, so 135 gives "2 h 15 m", while 45 gives "45
                        // min".
                        val span = if (br.minutes >= 60) "${br.minutes / 60} h " +
                            "${"%02d".format(br.minutes % 60)} m" else "${br.minutes} min"
                        "  • ${clock(br.start)} – ${clock(br.end)}  $span · $why"
                    }
            } else b.breaks.visibility = View.GONE

            // Route progress, only when a planned route distance was passed in.
            val planMi = arguments?.getDouble("miles_plan", 0.0) ?: 0.0
            if (planMi > 0) {
                // Done miles are clamped to [0, plan]; for example 12.4 of 40 shows 31% and "12 /
                // 40", and 50 of 40 shows 100%.
                val doneMi = ((arguments?.getDouble("miles_done", 0.0) ?: 0.0))
                    .coerceIn(0.0, planMi)
                tile("Route done", "${(doneMi * 100 / planMi).toInt()}%", color = 0xFF22C55E.toInt())
                tile("Route miles", "${doneMi.roundToInt()} / ${planMi.roundToInt()}")
            }
            tile("Earned today*", Money.usd(sh.points), color = 0xFF22C55E.toInt())
            tile("Per hour worked*", Money.usd(sh.points_per_hour), color = 0xFF22C55E.toInt())
            // Explain the asterisk tiles in a note under the grid.
            starNote = "* Earned today = sign pay + gas money. Per hour = sign pay " +
                "only — no gas money, no bonus"
            // Finish projection: what this pace earns and pays per hour by the end.
            sh.projection?.let { p ->
                tile("Per hour at finish, with bonus", Money.usd(p.per_hour_bonus), color = 0xFF22C55E.toInt())
                // Each optional explanation is appended as a new line of the same note.
                starNote += "\nAt finish: ${p.signs_left} left at this pace → " +
                    "${"%.1f".format(p.hours_total)} h on the job, ${Money.usd(p.finish_cents)} " +
                    "in sign pay with the ${Money.usd(p.bonus_cents)} bonus " +
                    "(${Money.usd(p.per_hour)}/h without it); gas money not counted"
            }
            if (sh.sign_cents > 0 || sh.gas_cents > 0) {
                tile("Signs + gas", "${Money.usd(sh.sign_cents)} + ${Money.usd(sh.gas_cents)}")
            }
            // Distance for the shift, only once some was recorded.
            if (sh.trail_miles > 0) {
                tile("Miles driven", "${sh.trail_miles.roundToInt()}")
            }
            // Per-sign pace: how long each sign took.
            sh.min_per_sign?.let { tile("Per sign", "$it min") }
            // Stop length: time parked at each sign, averaged.
            sh.stop_avg?.let {
                tile("At a stop", "${it.avg_min} min")
                // The outliers left out of the average are spelled out in the note.
                if (it.dropped > 0) starNote += "\nAt a stop: parked time at a sign over " +
                    "${it.stops} stops, the longest ${it.dropped} left out " +
                    "(${it.dropped_min} min, longest ${it.longest_min})"
            }
            // Own and team average share one tile.
            tile(
                "Avg per sign",
                "${Money.usd(sh.avg_points_per_sign.toInt())}" +
                    (if (show.team_avg_points_per_sign > 0)
                        " (team ${Money.usd(show.team_avg_points_per_sign.toInt())})" else ""),
            )
            // A share of 0.5 or more is green, otherwise orange; for example 0.437 shows as 44%.
            tile("On busy roads", "${(sh.busy_share * 100).roundToInt()}%",
                color = if (sh.busy_share >= 0.5) 0xFF22C55E.toInt() else 0xFFF97316.toInt())
        } else {
            // Without a shift, the show-level tiles below still render and starNote stays as it
            // was, so no note appears unless one was set earlier.
            b.pace.text = "No shift running"
            b.paceBar.progress = 0
        }

        tile("Show earnings", Money.usd(show.points), color = 0xFF22C55E.toInt())
        tile("Rank", show.rank?.let { "#$it of ${show.of}" } ?: "—")
        // This runs after every tile that adds to starNote, so the note is complete when it is
        // placed.
        showStarNote()
        // Yard budget: the current contractor job's sign count when there is one,
        // else the show's.
        val contractorJob = app.prefs.config?.contractor?.job
            ?.takeIf { app.prefs.currentJobId > 0 && it.id == app.prefs.currentJobId }
        // Example: 18 placed against a 25-sign contractor job shows "18 / 25", whatever the show's
        // yard budget is.
        tile("Yard signs", "${show.yard} / ${contractorJob?.sign_count ?: show.yard_budget}")
        // Banner budget only when no contractor job is active.
        if (contractorJob == null) {
            tile("Banners", "${show.banner} / ${show.banner_budget}")
        }
        tile("Recovered / lost", "${show.recovered} / ${show.lost}")

        sh?.last?.let {
            // Last sign: pay, road and its traffic count when known.
            b.last.text = "Last sign: ${Money.usd(it.points ?: 0)}" +
                (it.road?.takeIf { r -> r.isNotBlank() }?.let { " on $it" } ?: "") +
                (it.aadt?.let { " (${MapStyle.fmtAadt(it)})" } ?: "")
        }
        b.coach.visibility = View.GONE
        // Fixed widths keep the rows aligned: the badge is padded to 4, the name is cut or padded
        // to 14, and points are right-aligned in 9 characters.
        b.board.text = r.leaderboard.joinToString("\n") { e ->
            val badge = if (!e.badge.isNullOrBlank()) "[${e.badge}] " else ""
            "#${e.rank} ${badge.padEnd(4)}" + e.name.take(14).padEnd(14) +
            " " + Money.usd(e.points).padStart(9) + "  ${e.signs} signs"
        }.ifBlank { "No signs on the board yet." }

    }

    /**
     * Dropping the binding here is what the _b null checks in async code depend on.
     */
    override fun onDestroyView() { super.onDestroyView(); _b = null }

    companion object {
        /**
         * @param miles Triple of (completed, current segment, planned) miles for the
         *   route-progress tiles. Null hides the rows.
         */
        fun newInstance(jobLines: ArrayList<String>, miles: Triple<Double, Double, Double>? = null) =
            StatsSheet().apply { arguments = Bundle().apply {
                // Read back in onViewCreated as the job-detail lines.
                putStringArrayList("job", jobLines)
                // With miles null, neither key is written, getDouble falls back to 0, and render
                // skips the route tiles.
                miles?.let {
                    // Done distance is completed plus current-segment miles; for example 10 + 2.4
                    // gives 12.4.
                    putDouble("miles_done", it.first + it.second)
                    putDouble("miles_plan", it.third)
                }
            } }
    }
}
