package us.zalnonix.promoters.ui

internal suspend fun MainActivity.updateQueueLine(p: Triple<Int, Int, Int>) {
    val (events, positions, fixes) = p
    b.queue.text = when {
        // Events and fixes count together, so 2 events, 1 fix and 5 positions show "3 to upload ·
        // 5 GPS".
        events + fixes == 0 && positions == 0 -> "Synced"
        // Only GPS points left to send.
        events + fixes == 0 -> "$positions GPS pt${if (positions == 1) "" else "s"} to send"
        else -> "${events + fixes} to upload · $positions GPS"
    }
    // Score refreshes once no events are pending, even if fixes remain.
    if (events == 0) refreshScore()
}
