/*
 * Loads the sign event rows for one shift id from the activity's database DAO.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.data.SignEventRow

internal suspend fun loadShiftEvents(activity: MainActivity, sid: String): List<SignEventRow> =
    activity.app.db.dao().eventsForShift(sid)
