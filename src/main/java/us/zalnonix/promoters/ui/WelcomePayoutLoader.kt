package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.Api

/**
 * Fetches the payout summary for the welcome card. Best effort: a failed
 * fetch gives null.
 */
internal class WelcomePayoutLoader(private val activity: JobsActivity) {
    /**
     * Any exception, not just a network error, gives null.
     */
    suspend fun load(): Api.PayoutOut? = runCatching {
        activity.app.api.payout()
    }.getOrNull()
}
