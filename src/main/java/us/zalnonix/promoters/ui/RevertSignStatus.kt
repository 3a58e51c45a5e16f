/*
 * Sets a sign's status back to the fixed value "placed" through the DAO, whatever it was before.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.data.AppDao

internal suspend fun revertSignStatus(dao: AppDao, id: String) {
            dao.setSignStatus(id, "placed")
        }
