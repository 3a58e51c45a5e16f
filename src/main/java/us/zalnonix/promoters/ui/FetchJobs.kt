/*
 * Fetches the job list for the user's current position, if one is known.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.JobsOut
import us.zalnonix.promoters.rules.Rules

/**
 * A null fix sends null lat and lon to the jobs call.
 */
suspend fun fetchJobs(activity: JobsActivity, me: Rules.Fix?): JobsOut =
    activity.app.api.jobs(me?.lat, me?.lon)
