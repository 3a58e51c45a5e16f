/*
 * Loads payout info and gives null instead of throwing when the call fails.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.Api

suspend fun loadPayout(activity: JobsActivity): Api.PayoutOut? = runCatching { activity.app.api.payout() }.getOrNull()
