/*
 * Builds a bottom sheet entirely in code that shows the contractor's rank medallion, pacer level,
 * a fixed explanation of ranks and XP, and a history of raced jobs and promotions. The header and
 * explanation are filled synchronously from the cached config in app.prefs. The history comes from
 * app.api.myProfile on the IO dispatcher inside lifecycleScope, and its results are written into
 * two placeholder TextViews that are added to the layout before the launch. Every text row is made
 * by the private label helper, so all rows share its padding and font rules.
 */
package us.zalnonix.promoters.ui

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.R

/**
 * The contractor's page: rank + XP level, what it means, and the
 * history of every job raced against the plan + every promotion.
 */
class ProfileSheet : BottomSheetDialogFragment() {

    /**
     * requireActivity throws when the fragment is detached, so this getter is only usable while
     * attached, as it is during onCreateView.
     */
    private val app: App get() = requireActivity().application as App

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // All sizes below are in dp and are multiplied by this density factor; for example, 18dp
        // at density 2.0 becomes 36px.
        val d = resources.displayMetrics.density
        val col = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((18 * d).toInt(), (14 * d).toInt(), (18 * d).toInt(), (24 * d).toInt())
        }
        val scroll = ScrollView(requireContext()).apply { addView(col) }

        // Config may be null, and every use falls back: level 0, title "Promoter", grey medallion
        // and no next-rank text.
        val c = app.prefs.config?.contractor
        val rank = c?.rank
        val mx = c?.max
        // Any key not listed, including "trial" or a missing rank, gets the grey colour.
        val rankColor = when (rank?.key) {
            "master"     -> 0xFFF5C518.toInt()
            "apprentice" -> 0xFFB45309.toInt()
            "journeyman" -> 0xFFCBD5E1.toInt()
            else         -> 0xFF6B7280.toInt()
        }

        // Header — level medallion + identity.
        val head = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        val medal = TextView(requireContext()).apply {
            text = (mx?.level ?: 0).toString(); textSize = 24f
            setTextColor(0xFF111111.toInt())
            setTypeface(resources.getFont(R.font.barlow), Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(rankColor) }
        }
        head.addView(medal, LinearLayout.LayoutParams((60 * d).toInt(), (60 * d).toInt()).apply { marginEnd = (14 * d).toInt() })
        col.addView(head.also {
            it.addView(LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(d, app.prefs.promoterName.uppercase(), 24f, bold = true, top = 0))
                // Remaining jobs are next_at (0 when null) minus jobs_done. For example, next_at
                // 10 and jobs_done 7 with next_title "Journeyman Promoter" give " · 3 more jobs to
                // Journeyman". Exactly 1 drops the plural "s", and a null next_title gives an
                // empty suffix.
                val nextTxt = rank?.let { r ->
                    r.next_title?.let { " · ${(r.next_at ?: 0) - r.jobs_done} more job${if ((r.next_at ?: 0) - r.jobs_done == 1) "" else "s"} to ${it.removeSuffix(" Promoter")}" }
                } ?: ""
                addView(label(d, "${rank?.title ?: "Promoter"}$nextTxt", 13f, color = if (rank?.key == "trial") 0xFF9CA3AF.toInt() else rankColor, top = 2))
            })
        })

        // Pacer headline + explanation.
        val streak = if ((mx?.streak ?: 0) > 1) " · 🏁 ${mx?.streak}-win streak" else ""
        // A factor below 1 means the pacer is quicker. Factor 0.93 gives 7, shown as "7% quicker",
        // while 1.05 gives -5, shown as "5% slower". A null factor gives 0, shown as "0% quicker".
        val pacePct = ((1 - (mx?.factor ?: 1.0)) * 100).roundToLong()
        col.addView(label(d, "Level ${mx?.level ?: 0}$streak · the pacer is " +
            "${if (pacePct >= 0) "$pacePct% quicker" else "${-pacePct}% slower"} at the signs than the plan",
            13f, color = 0xFFCFCFD6.toInt(), top = 10))
        col.addView(label(d, "How it works", 15f, bold = true, color = 0xFFF5C518.toInt(), top = 18))
        col.addView(label(d,
            "Ranks come from jobs done — Apprentice at 3, Journeyman at 10, Master at 25 " +
            "(a pickup you finish for someone else counts). Levels come from XP: finishing " +
            "any job earns a quarter of what your next level costs; beating the plan's time " +
            "earns half of it plus a point for every minute you beat it by. Level 1 costs 10 " +
            "XP and each level costs 10% more than the last. The plan gets 1% quicker at the " +
            "signs for every level you gain (1% slower each time it beats you). Driving " +
            "speed never counts — only clean stops.", 13f,
            color = 0xFFB8B8C2.toInt(), top = 4))

        // History — filled by the async load below.
        val races = label(d, "Loading your jobs…", 13f, color = 0xFF9CA3AF.toInt(), top = 18)
        col.addView(races)
        val promos = label(d, "", 13f, color = 0xFFB8B8C2.toInt(), top = 10)
        col.addView(promos)

        // The network call runs on IO, and the text assignments after withContext run back on the
        // main thread, where view updates must happen.
        lifecycleScope.launch {
            // runCatching turns any failure into null, so an error shows the no-signal message
            // instead of crashing the sheet.
            val p = runCatching { withContext(Dispatchers.IO) { app.api.myProfile() } }.getOrNull()
            if (p == null) { races.text = "Couldn't load the history (no signal)."; return@launch }
            // Each row cuts the show name to 22 characters and adds the level reached only on
            // wins.
            races.text = if (p.races.isEmpty()) "No jobs raced yet — finish a job and it shows here."
            else "Your jobs vs the plan\n" + p.races.joinToString("\n") {
                "  ${if (it.won) "✅" else "❌"} ${it.show.take(22)} · ${it.kind} #${it.job_id} · " +
                "you ${it.your_min} min vs plan ${it.max_min}" + if (it.won) " → L${it.level_after}" else ""
            }
            // An empty promotions list leaves this label blank, and each timestamp is cut to its
            // first ten characters.
            promos.text = if (p.promotions.isEmpty()) ""
            else "Promotions\n" + p.promotions.joinToString("\n") { "  🏅 ${it.text} · ${it.ts.take(10)}" }
        }
        return scroll
    }

    /**
     * The top padding is given in dp and scaled by d. Setting bold also switches to the barlow
     * font, while non-bold rows keep the default typeface.
     */
    private fun label(d: Float, text: String, size: Float = 14f, color: Int = 0xFFECECEC.toInt(),
        bold: Boolean = false, top: Int = 6) = TextView(requireContext()).apply {
        this.text = text; textSize = size; setTextColor(color)
        if (bold) setTypeface(resources.getFont(R.font.barlow), Typeface.BOLD)
        setPadding(0, (top * d).toInt(), 0, 0)
    }
}
