package us.zalnonix.promoters.ui

internal suspend fun MainActivity.updateQueueLine(p: Triple<Int, Int, Int>) {
    val (events, positions, fuelStops) = p
    b.queue.text = when {
        // Events and fuel stops count together, so 2 events, 1 fuel stop and 5 positions show "3 to upload ·
        // 5 GPS".
        events + fuelStops == 0 && positions == 0 -> "Synced"
        // Only GPS points left to send.
        events + fuelStops == 0 -> "$positions GPS pt${if (positions == 1) "" else "s"} to send"
        else -> "${events + fuelStops} to upload · $positions GPS"
    }
    // Score refreshes once no events are pending, even if fuel stops remain.
    if (events == 0) refreshScore()
}
