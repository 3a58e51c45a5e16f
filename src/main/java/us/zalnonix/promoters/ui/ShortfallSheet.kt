/*
 * Shows a bottom sheet where a promoter reports signs they can't place, saves the report in the
 * local database and schedules a sync. newInstance packs the job id, the per-job limit and an
 * optional preset count and short flag into arguments, and onViewCreated reads them to fill the
 * form and choose the hint. The camera launcher records in photoTaken whether a picture was
 * actually taken, while photo holds the pending capture, whose id survives recreation through
 * onSaveInstanceState. On save, the reason, count, note and latest location fix become a
 * ShortfallRow, written with an optional PhotoRow on the IO dispatcher before the sheet closes.
 */
package us.zalnonix.promoters.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import us.zalnonix.promoters.App
import us.zalnonix.promoters.data.PhotoRow
import us.zalnonix.promoters.data.ShortfallRow
import us.zalnonix.promoters.databinding.SheetShortfallBinding
import us.zalnonix.promoters.location.LocationService
import us.zalnonix.promoters.sync.SyncScheduler

/**
 * Reports signs that were broken, lost, stolen or missing from the bundle; they come off the
 * promoter's total. Lat/lon ride along when a location fix is available.
 */
class ShortfallSheet : BottomSheetDialogFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so b throws if used outside that window.
     */
    private var _b: SheetShortfallBinding? = null
    private val b get() = _b!!
    private val app get() = App.instance
    private var photo: PhotoCapture.Pending? = null
    /**
     * Only the camera result sets this; photo is assigned as soon as the camera opens, so a
     * non-null photo doesn't mean a picture exists.
     */
    private var photoTaken = false
    /**
     * Registered as a field initializer so registration happens before the fragment starts, as the
     * Activity Result API requires.
     */
    private val camera = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        photoTaken = ok
        b.photoStatus.text = if (ok) "Photo attached ✓" else ""
    }

    override fun onCreateView(inflater: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        _b = SheetShortfallBinding.inflate(inflater, c, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A sheet recreated while the camera was open gets the photo's result: keep its file.
        savedInstanceState?.getString("photo")?.let { photo = PhotoCapture.prepare(requireContext(), it) }
        val jobId = requireArguments().getInt("job")
        // Used only in the hint text here and not enforced; defaults to 3 when the argument is
        // missing.
        val max = requireArguments().getInt("max", 3)
        val presetCount = requireArguments().getInt("count", 0)
        val presetShort = requireArguments().getBoolean("short", false)
        if (presetCount > 0) b.count.setText(presetCount.toString())
        if (presetShort) b.kShort.isChecked = true
        // For example, presetCount 1 gives "1 sign", 4 gives "4 signs", and 0 gives "the missing
        // signs".
        if (presetShort) {
            val signs = if (presetCount > 0) "$presetCount ${if (presetCount == 1) "sign" else "signs"}"
                        else "the missing signs"
            b.hint.text = "The bundle came up short: $signs come off your total and the job closes " +
                "once this syncs. Up to $max per job — the office checks these."
        } else {
            b.hint.text = "A sign you can't place because it broke or went missing comes off your " +
                "total, so it can't cost you the bonus. Up to $max per job. Take a photo of the " +
                "damage (or of what's left) — the office checks these."
        }

        // Each tap prepares a new pending capture and replaces photo, but photoTaken keeps the
        // last camera result until this one returns.
        b.photo.setOnClickListener {
            PhotoCapture.prepare(requireContext()).also {
                PhotoCapture.open(camera, it, requireContext())
                photo = it
            }
        }
        b.cancel.setOnClickListener { dismiss() }
        b.save.setOnClickListener {
            // If no button is checked or the id matches none of the four, the reason falls back to
            // "broken".
            val reason = when (b.kind.checkedRadioButtonId) {
                b.kStolen.id -> "stolen"
                b.kLost.id -> "lost"
                b.kShort.id -> "short"
                b.kOther.id -> "other"
                else -> "broken"
            }
            // Blank or non-numeric input counts as 1, and the result is clamped: "0" becomes 1,
            // "25" becomes 10.
            val count = (b.count.text.toString().trim().toIntOrNull() ?: 1).coerceIn(1, 10)
            val note = b.note.text.toString().trim()
            // Short reports are exempt, so they need neither a photo nor a note.
            if (reason != "short" && !photoTaken && note.isBlank()) {
                // Without a photo, a note is required so the office has some evidence to go on.
                Toast.makeText(context,
                    "Take a photo, or say what happened, so the office can accept it.",
                    Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // If there is no fix yet, lat and lon are stored as null.
            val fix = LocationService.latest.value
            val row = ShortfallRow(
                id = UUID.randomUUID().toString(),
                jobId = jobId,
                shiftId = app.prefs.currentShiftId,
                showId = app.prefs.currentShowId.takeIf { it > 0 },
                ts = Instant.now().toString(),
                lat = fix?.lat, lon = fix?.lon,
                count = count, reason = reason, note = note,
                photoId = if (photoTaken) photo!!.id else null,
            )
            // Saved locally first, then a sync is scheduled to send it to the office.
            b.save.isEnabled = false
            // Launched in the view's lifecycle scope, so the work is cancelled if the view is
            // destroyed first; the save button stays disabled because the sheet dismisses on
            // success.
            viewLifecycleOwner.lifecycleScope.launch {
                // Both inserts finish before SyncScheduler.soon runs, so the scheduled sync can
                // find the new rows.
                withContext(Dispatchers.IO) {
                    app.db.dao().insertShortfall(row)
                    if (photoTaken) {
                        val p = photo!!
                        // The photo row points at the shortfall through row.id.
                        app.db.dao().insertPhoto(PhotoRow(p.id, null, row.id, p.file.path))
                    }
                }
                SyncScheduler.soon(requireContext())
                val msg = if (reason == "short")
                    "Reported — $count short. Your job closes as soon as this syncs."
                else
                    "Reported. $count ${if (count == 1) "sign comes" else "signs come"} off your total once the office sees it."
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                // Only short reports notify the host, and only when it is a MainActivity.
                if (reason == "short") (activity as? MainActivity)?.jobShortReported(count)
                dismiss()
            }
        }
    }

    /**
     * Only the pending photo's id is kept; onViewCreated hands it back to PhotoCapture.prepare.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putString("photo", photo?.id) }

    override fun onDestroyView() { super.onDestroyView(); _b = null }

    companion object {
        /**
         * The defaults, count 0 and short false, are what onViewCreated treats as no preset.
         */
        fun newInstance(jobId: Int, maxPerJob: Int, presetCount: Int = 0,
                        presetShort: Boolean = false) = ShortfallSheet().apply {
            arguments = Bundle().apply {
                putInt("job", jobId); putInt("max", maxPerJob)
                putInt("count", presetCount); putBoolean("short", presetShort)
            }
        }
    }
}
