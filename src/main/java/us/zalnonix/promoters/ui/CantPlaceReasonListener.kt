package us.zalnonix.promoters.ui

import android.content.DialogInterface
import us.zalnonix.promoters.net.JobOut

/** Dialog click listener that hands its captured values and the picked item to MainActivity's handler. */
class CantPlaceReasonListener(
    private val roadPlanned: Boolean,
    private val jobOut: JobOut,
    private val roadStop: Int,
    private val roadSize: Int,
    private val activity: MainActivity,
    private val cand: MainActivity.Cand,
    private val keys: Array<String>
) : DialogInterface.OnClickListener {
    /**
     * Every field is fixed when the dialog is built. Only the dialog and the tapped item index
     * arrive at click time.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        onCandDialogClick(roadPlanned, jobOut, roadStop, roadSize, activity, cand, keys, dialog, which)
    }
}
