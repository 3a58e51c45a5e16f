/*
 * Claims a job off the main thread and turns known API error messages into status text. It then
 * refreshes config either way. On success it shows a dialog that can't be dismissed without a
 * button, and its "See my job" button either switches tabs in place or flags the jump and closes
 * the screen. The job list reloads at the end in every case.
 */
package us.zalnonix.promoters.ui

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.ScreenMirror
import us.zalnonix.promoters.net.ApiException
import us.zalnonix.promoters.net.JobOut

/** Takes a job, reports why it failed, refreshes, and on success shows what to do next. */
internal data class TakeJobAction(
    private val activity: JobsActivity,
    private val job: JobOut,
) {
    suspend fun run() {
        // Any exception from requestJob, whether an API error or not, lands in res instead of
        // propagating.
        val res = runCatching { withContext(Dispatchers.IO) { requestJob(activity, job) } }
        // Only an ApiException's message selects a specific text; any other failure, or an
        // unlisted message, shows the generic one.
        res.exceptionOrNull()?.let { e ->
            activity.b.status.text = when ((e as? ApiException)?.message) {
                "license_required" -> "We need your driver's license photos first."
                "already_on_a_job" -> "Finish your current job first."
                "agreement_outdated" -> "Please accept the updated agreement first."
                "plan_not_ready" -> "That route isn't planned yet."
                "not_open" -> "Someone else just took that one."
                else -> "Couldn't take the job."
            }
        }
        // The config refresh runs after success and failure alike, and its own failure is ignored.
        runCatching { withContext(Dispatchers.IO) { refreshConfig(activity) } }
        if (res.isSuccess) {
            ScreenMirror.track(
                MaterialAlertDialogBuilder(activity)
                    .setTitle("It's yours!")
                    .setMessage(
                        "${job.show?.name}" +
                            (job.zone?.let { " — zone ${it.name}" } ?: "") +
                            " is your job.\n\nPut out ${job.sign_count} signs " +
                            "${activity.fmtDay(job.window_start)} to ${activity.dueDay(job)}, " +
                            "then pick them back up after the show.\n\n" +
                            "Get the signs at: " +
                            (job.pickup_location.takeIf { !it.isNullOrBlank() }
                                ?: "the office will tell you") +
                            ".\n\nYou'll find it under Your Jobs. Tap Start job " +
                            "there when you're ready."
                    )
                    .setPositiveButton("See my job") { _, _ ->
                        // On the full job list, switch to the My Jobs tab in place;
                        // otherwise flag the jump to My Jobs and close this screen.
                        if (
                            activity.showId == 0 &&
                            activity.jobId == 0
                        ) {
                            activity.mineTab = true
                            activity.load()
                        } else {
                            JobsActivity.jumpToMine = true
                            activity.finish()
                        }
                    }
                    .setNegativeButton("OK", null)
                    .setCancelable(false)
                    .show()
            )
        }
        // This runs whether or not the take succeeded. show() returns at once without waiting for
        // a tap, so this load happens while the dialog is still open.
        activity.load()
    }
}
