/*
 * Fetches jobs with both arguments null, sending no position.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.JobsOut

private fun MainActivity.fetchJobs(): JobsOut = app.api.jobs(null, null)
