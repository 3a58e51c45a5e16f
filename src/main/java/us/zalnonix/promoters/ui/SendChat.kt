/*
 * Posts text as a chat item to thread activity.cur, running on the IO dispatcher.
 */
package us.zalnonix.promoters.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.sync.FeedSync

suspend fun sendChat(activity: ChatActivity, text: String) = withContext(Dispatchers.IO) {
    FeedSync.post(activity.app, "chat", text, threadId = activity.cur)
}
