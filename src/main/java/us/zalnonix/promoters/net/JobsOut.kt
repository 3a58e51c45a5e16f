/*
 * Holds a list of JobOut values in one serializable object, encoded under a single jobs key.
 */
package us.zalnonix.promoters.net

import kotlinx.serialization.Serializable

@Serializable
data class JobsOut(val jobs: List<JobOut>)
