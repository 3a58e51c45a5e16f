/*
 * Records agreement acceptance off the main thread, then runs the callback on success or shows a
 * retry message on failure.
 */
package us.zalnonix.promoters.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.net.ContractorOut

suspend fun recordAgreement(activity: JobsActivity, out: ContractorOut, onAccepted: () -> Unit) {
    val failure: Throwable? = runCatching {
        // acceptAgreement makes two API calls and writes prefs, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) { acceptAgreement(activity, out) }
    }.exceptionOrNull()
    if (failure == null) {
        onAccepted()
    } else {
        // Reached if either the accept call or the config re-fetch throws.
        activity.b.status.text = "Couldn't record your acceptance — check your connection and try again."
    }
}
