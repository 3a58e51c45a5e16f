package us.zalnonix.promoters.ui

/**
 * If the config call throws, the stored config stays unchanged.
 */
internal suspend fun refreshConfig(activity: MainActivity) {
        activity.app.prefs.config = activity.app.api.config()
    }
