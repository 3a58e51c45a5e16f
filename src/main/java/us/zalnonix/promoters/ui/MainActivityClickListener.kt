package us.zalnonix.promoters.ui

import android.content.DialogInterface
import us.zalnonix.promoters.net.JobOut

/** Dialog click listener that hands its captured values and the picked item to MainActivity's handler. */
class MainActivityClickListener(
    private val flag: Boolean,
    private val jobOut: JobOut,
    private val index: Int,
    private val index1: Int,
    private val activity: MainActivity,
    private val cand: MainActivity.Cand,
    private val keys: Array<String>
) : DialogInterface.OnClickListener {
    /**
     * Every field is fixed when the dialog is built. Only the dialog and the tapped item index
     * arrive at click time.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        onCandDialogClick(flag, jobOut, index, index1, activity, cand, keys, dialog, which)
    }
}
