/*
 * Records an issue for the job passed as "jid", with a kind, amount, sign count, note and an
 * optional camera photo. The camera callback sets photoTaken, and the save handler reads that flag
 * for two things: to require a note or a photo, and to decide whether to attach a photo id and
 * insert a PhotoRow. Both rows are written on the IO dispatcher. After that a sync is scheduled
 * and the sheet dismisses. The pending photo's id survives recreation through the saved instance
 * state.
 */
package us.zalnonix.promoters.ui

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.data.IssueRow
import us.zalnonix.promoters.data.PhotoRow
import us.zalnonix.promoters.databinding.SheetIssueBinding
import us.zalnonix.promoters.location.LocationService
import us.zalnonix.promoters.rules.Rules
import us.zalnonix.promoters.sync.SyncScheduler

class IssueSheet : BottomSheetDialogFragment() {
    /**
     * Only valid between onCreateView and onDestroyView; reading b outside that window throws.
     */
    private var _b: SheetIssueBinding? = null
    private val b get() = _b!!
    /**
     * The file the camera writes into; save uses its id and path only when photoTaken is true.
     */
    private var photo: PhotoCapture.Pending? = null
    private var photoTaken = false
    /**
     * The result is false when the user backs out, which clears photoTaken even after an earlier
     * successful shot.
     */
    private val cam: ActivityResultLauncher<Uri> = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        photoTaken = ok
        b.photoStatus.text = if (ok) "Photo attached ✓" else ""
    }

    private val app: App get() = App.instance

    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        _b = SheetIssueBinding.inflate(i, c, false); return b.root
    }

    override fun onViewCreated(v: View, s: Bundle?) {
        // A sheet recreated while the camera was open gets the photo's result: keep its file.
        s?.getString("photo")?.let { photo = PhotoCapture.prepare(requireContext(), it) }
        val jid = requireArguments().getString("jid")!!
        b.title.text = "Issue in ${requireArguments().getString("name")}"

        b.photo.setOnClickListener {
            val pending = PhotoCapture.prepare(requireContext())
            PhotoCapture.open(cam, pending, requireContext())
            photo = pending
        }
        b.cancel.setOnClickListener { dismiss() }
        b.save.setOnClickListener {
            // A checked id not listed here, or no selection (-1), is stored as "warning".
            val kind = when (b.kind.checkedRadioButtonId) {
                b.kPolice.id -> "police_stop"
                b.kConfiscated.id -> "confiscated"
                b.kFine.id -> "fine"
                b.kComplaint.id -> "complaint"
                b.kOther.id -> "other"
                else -> "warning"
            }
            // Strips "$" and stores cents with rounding: "$12.50" gives 12.5, then 1250; blank or
            // non-numeric text gives null.
            val amount = b.amount.text.toString().replace("$", "").trim()
                .toDoubleOrNull()?.let { Math.round(100 * it).toInt() }
            // Non-integer input stores null rather than failing.
            val signs = b.signs.text.toString().trim().toIntOrNull()
            val note = b.note.text.toString().trim()

            // A note or a photo is required.
            if (note.isBlank() && !photoTaken) {
                Toast.makeText(context, "Add a note or a photo so the office knows what happened.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            val fix: Rules.Fix? = LocationService.latest.value
            val id = UUID.randomUUID().toString()
            val issue = IssueRow(
                id, jid,
                app.prefs.currentShiftId, app.prefs.currentShowId.takeIf { it > 0 },
                Instant.now().toString(), fix?.lat, fix?.lon,
                kind, amount, signs, note,
                if (photoTaken) photo!!.id else null
            )
            // Disabled before the insert so a second tap cannot add a duplicate issue under a
            // fresh UUID.
            b.save.isEnabled = false
            viewLifecycleOwner.lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    app.db.dao().insertIssue(issue)
                    // The PhotoRow links to the issue through the issue's id; the file path is
                    // stored with it.
                    if (photoTaken) app.db.dao().insertPhoto(PhotoRow(photo!!.id, null, id, photo!!.file.path))
                }
                // Runs on the main thread once the IO block has finished.
                SyncScheduler.soon(requireContext())
                Toast.makeText(context, "Logged. The office will see it on the city's record.", Toast.LENGTH_LONG).show()
                dismiss()
            }
        }
    }

    /**
     * Only the id is saved; onViewCreated rebuilds the pending photo from it.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putString("photo", photo?.id) }

    override fun onDestroyView() { super.onDestroyView(); _b = null }

    companion object {
        /**
         * onViewCreated reads "jid" with !!, so a sheet created without this factory crashes;
         * "name" fills the title.
         */
        fun newInstance(jid: String, name: String) = IssueSheet().apply {
            arguments = Bundle().apply { putString("jid", jid); putString("name", name) }
        }
    }
}
