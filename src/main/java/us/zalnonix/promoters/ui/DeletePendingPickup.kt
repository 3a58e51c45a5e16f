/*
 * Deletes a pending pickup by id through the DAO and returns the DAO's Int result.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.data.AppDao

internal suspend fun deletePendingPickup(dao: AppDao, id: String): Int {
                return dao.deletePendingPickup(id)
            }
