/*
 * Enqueues a daily SyncWorker run under one unique name, so repeated calls keep the existing job
 * instead of adding copies; cancel stops it by that name.
 */
package app.garlerex.keyboard.data.sync

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules the periodic WorkManager sync job (every 24 hours).
 */
object SyncScheduler {
    /**
     * Both methods key on this name; changing it strands already-enqueued jobs.
     */
    private const val PERIODIC = "relay-sync-periodic"

    fun schedulePeriodic(context: Context) {
        val request = PeriodicWorkRequestBuilder<SyncWorker>(24, TimeUnit.HOURS).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP, // idempotent across app launches
            request,
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC)
    }
}
