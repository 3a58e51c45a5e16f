/*
 * Tells the API that a job was viewed, on a best-effort basis.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.JobOut

suspend fun markJobViewed(activity: JobsActivity, out: JobOut) {
    // Any failure is caught and dropped, so callers never see an error.
    runCatching { activity.app.api.jobViewed(out.id) }
}
