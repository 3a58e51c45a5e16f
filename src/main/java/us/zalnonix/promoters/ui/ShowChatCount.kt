package us.zalnonix.promoters.ui

// Shows the chat count next to the chat icon, or only the icon when there is none.
internal suspend fun MainActivity.showChatCount(n: Int) { b.chat.text = if (n > 0) "💬 $n" else "💬" }
