/*
 * Marks a thread seen locally, then read remotely; only the remote call's failure is caught.
 */
package us.zalnonix.promoters.ui

suspend fun markThreadSeenAndRead(activity: ChatActivity, threadId: Int): Result<Unit> {
    activity.app.db.dao().markThreadSeen(threadId)
    return runCatching { activity.app.api.chatRead(threadId) }
}
