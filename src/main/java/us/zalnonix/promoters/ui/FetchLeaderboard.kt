package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.LeaderboardOut

/** Loads the leaderboard of the given show. */
internal suspend fun MainActivity.fetchLeaderboard(showId: Int): LeaderboardOut =
    app.api.leaderboard(showId)
