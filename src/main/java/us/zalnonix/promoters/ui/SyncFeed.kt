/*
 * Runs a feed sync, wrapping its Int or any thrown exception in a Result.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.sync.FeedSync

suspend fun syncFeed(activity: ChatActivity): Result<Int> = runCatching {
    FeedSync.sync(activity.app)
}
