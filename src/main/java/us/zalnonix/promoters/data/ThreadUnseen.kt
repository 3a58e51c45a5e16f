package us.zalnonix.promoters.data

/** Unseen message count for one thread. */
data class ThreadUnseen(val threadId: Int, val n: Int)
