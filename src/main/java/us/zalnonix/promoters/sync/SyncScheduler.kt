/*
 * Enqueues SyncWorker through WorkManager under two unique names, both needing a connected network
 * and backing off exponentially from 30 seconds when a retry is asked for.
 */
package us.zalnonix.promoters.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Runs SyncWorker: every 15 minutes in the background, and soon after something is recorded. */
object SyncScheduler {
    private val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    fun periodic(ctx: Context) {
        val req = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(online).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build()
        // KEEP leaves an already scheduled periodic run and its timing alone, so repeated calls
        // don't restart the 15-minute cycle.
        WorkManager.getInstance(ctx.applicationContext).enqueueUniquePeriodicWork("sync", ExistingPeriodicWorkPolicy.KEEP, req)
    }

    fun soon(ctx: Context) {
        val req = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(online).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build()
        // REPLACE drops a still-waiting sync-now request, so a burst of calls ends in one run.
        WorkManager.getInstance(ctx.applicationContext).enqueueUniqueWork("sync-now", ExistingWorkPolicy.REPLACE, req)
    }
}
