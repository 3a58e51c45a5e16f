package us.zalnonix.promoters.ui

/**
 * Records which promotions have been seen.
 */
internal suspend fun MainActivity.markPromotionsSeen(ids: List<Int>) {
        // The ids are sent as given, with no check for an empty list.
        app.api.promotionsSeen(ids)
    }
