/*
 * Posts a chat item to activity.cur without switching dispatchers itself, unlike sendChat.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.sync.FeedSync

suspend fun sendQuickChat(activity: ChatActivity, text: String) {
    FeedSync.post(activity.app, "chat", text, threadId = activity.cur)
}
