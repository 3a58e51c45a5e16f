/*
 * Requests a job by its id and returns the JobOut the API sends back.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.JobOut

suspend fun requestJob(activity: JobsActivity, job: JobOut): JobOut {
    return activity.app.api.requestJob(job.id)
}
