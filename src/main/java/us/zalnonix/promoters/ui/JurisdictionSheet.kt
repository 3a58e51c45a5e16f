/*
 * Shows a place's status, rules and notes, and the issues logged for it, in a bottom sheet. The
 * city and county ids from the arguments are looked up in the store's loaded jurisdictions, and
 * the city wins when both resolve. The views are filled at once. The issue list is filled later,
 * from a coroutine that reads the local database. The binding lives only between onCreateView and
 * onDestroyView. The report button swaps this sheet for an IssueSheet.
 */
package us.zalnonix.promoters.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.data.JurisdictionStore
import us.zalnonix.promoters.databinding.SheetJurisdictionBinding
import us.zalnonix.promoters.rules.Jurisdictions

/**
 * Bottom sheet with a city's or unincorporated county area's status, rules and
 * notes from the local jurisdiction store, plus the county line when both a
 * city and a county are given, and the issues logged for the area.
 */
class JurisdictionSheet : BottomSheetDialogFragment() {

    private var _b: SheetJurisdictionBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView clears the backing field.
     */
    private val b get() = _b!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = SheetJurisdictionBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val cityId = arguments?.getString("city")
        val countyId = arguments?.getString("county")
        val jur = JurisdictionStore.ready.value
        val city = cityId?.let { jur?.byId(it) }
        val county = countyId?.let { jur?.byId(it) }
        val area = city ?: county
        // Closes without showing anything when neither id resolves, including when the store has
        // nothing loaded yet.
        if (area == null) { dismiss(); return }
        val rec = JurisdictionStore.record(area.id)

        // removeSuffix stops a doubled suffix, so "Lake County" becomes "Lake County, <state>
        // (unincorporated)".
        b.title.text = if (area.level == "city") "${area.name}, ${area.state}"
        else "${area.name.removeSuffix(" County")} County, ${area.state} (unincorporated)"

        b.status.text = statusLine(rec?.status ?: "unknown")
        b.status.setTextColor(statusColor(rec?.status))
        // A blank rule string and a missing record both fall through to the placeholder.
        b.rules.text = rec?.rules?.ifBlank { null } ?: "No rule on file."
        b.notes.text = rec?.notes.orEmpty()
        b.notes.visibility = if (rec?.notes.isNullOrBlank()) View.GONE else View.VISIBLE

        // The county line is shown only when both a city and a county are known.
        val countyRec = if (city != null && county != null) JurisdictionStore.record(county.id) else null
        // The county's rules are appended after " · " only when they are not blank.
        b.county.text = if (city != null && county != null)
            "${county.name.removeSuffix(" County")} County: ${statusLine(countyRec?.status ?: "unknown")}" +
                (countyRec?.rules?.ifBlank { null }?.let { " · $it" } ?: "")
        else ""

        b.close.setOnClickListener { dismiss() }
        b.report.setOnClickListener {
            dismiss()
            // Passes the area id and the title text shown in this sheet.
            IssueSheet.newInstance(area.id, b.title.text.toString())
                .show(parentFragmentManager, "issue")
        }

        // Issues logged on this device, then the office's recent entries.
        viewLifecycleOwner.lifecycleScope.launch {
            // The DAO query runs on the IO dispatcher, off the main thread.
            val mine = withContext(Dispatchers.IO) { App.instance.db.dao().issuesFor(area.id) }
            val lines = mine.map {
                "${it.ts.take(10)} · ${it.kind.replace('_', ' ')}" +
                    (if (it.note.isNotBlank()) " · ${it.note}" else "") +
                    (if (!it.synced) " (not synced yet)" else "")
            }
            // An office line is dropped when its first ten characters equal a local issue's and it
            // contains that issue's kind. For example, a local sign_removed matches an office line
            // containing "sign removed".
            val officeTail = rec?.recent.orEmpty().filter { r ->
                // drop office entries that duplicate the local lines above
                mine.none { m -> m.ts.take(10) == r.take(10) && r.contains(m.kind.replace('_', ' ')) }
            }
            val all = lines + officeTail
            // rec.issues is the office's count. The total is added only when it exceeds the lines
            // shown, so 5 on file with 3 lines shown adds "…5 total on file".
            b.issues.text = if (all.isEmpty()) {
                "None logged." + if (rec != null && rec.issues > all.size) " (${rec.issues} on file at the office)" else ""
            } else {
                all.joinToString("\n") + if (rec != null && rec.issues > all.size) "\n…${rec.issues} total on file" else ""
            }
        }
    }

    override fun onDestroyView() { super.onDestroyView(); _b = null }

    companion object {
        /**
         * These keys must match the ones onViewCreated reads.
         */
        fun newInstance(cityId: String?, countyId: String?) = JurisdictionSheet().apply {
            arguments = Bundle().apply { putString("city", cityId); putString("county", countyId) }
        }

        /**
         * Any status not listed, including "unknown", shows the no-history text.
         */
        fun statusLine(s: String) = when (s) {
            "friendly" -> "✓ Friendly"
            "harassing" -> "⚠ HARASSING — keep placing, log every contact"
            "prosecuting" -> "⛔ PROSECUTING — do not place signs here"
            else -> "No history with this place"
        }

        /**
         * Null and unrecognized statuses fall back to the last color.
         */
        fun statusColor(status: String?): Int {
            return when (status) {
                "friendly" -> 0xFF4ADE80.toInt()
                "harassing" -> 0xFFFB923C.toInt()
                "prosecuting" -> 0xFFF87171.toInt()
                else -> 0xFFC9C9CF.toInt()
            }
        }
    }
}
