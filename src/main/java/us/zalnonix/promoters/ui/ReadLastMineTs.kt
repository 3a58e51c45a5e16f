/*
 * Returns the local database's lastMineTs for the thread's id, which may be null.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.Api

suspend fun readLastMineTs(activity: ChatActivity, t: Api.ThreadOut): String? =
    activity.app.db.dao().lastMineTs(t.id)
