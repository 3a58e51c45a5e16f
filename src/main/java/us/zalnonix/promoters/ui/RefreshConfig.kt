/*
 * Re-fetches config from the API and stores it in prefs, with one overload for each activity type.
 */
package us.zalnonix.promoters.ui

suspend fun refreshConfig(activity: JobsActivity) {
    activity.app.prefs.setConfig(activity.app.api.config())
}

/**
 * This overload assigns the config property rather than calling setConfig.
 */
internal suspend fun refreshConfig(activity: MainActivity) {
        activity.app.prefs.config = activity.app.api.config()
    }
