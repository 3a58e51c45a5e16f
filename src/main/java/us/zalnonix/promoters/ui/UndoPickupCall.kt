/*
 * Asks the server API to undo a sign's pickup; the undo task counts only a thrown exception as
 * failure and ignores the returned Boolean.
 */
package us.zalnonix.promoters.ui

internal suspend fun undoPickupCall(activity: MainActivity, id: String): Boolean =
    activity.app.api.undoPickup(id)
