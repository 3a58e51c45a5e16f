/*
 * Writes a given status to a sign through the DAO; the pickup undo uses it to restore the previous
 * status.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.data.AppDao

internal suspend fun setSignStatusTask(dao: AppDao, id: String, was: String) {
    dao.setSignStatus(id, was)
}
