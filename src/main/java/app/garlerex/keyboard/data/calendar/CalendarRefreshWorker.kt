/*
 * Runs CalendarAccounts.refreshBusy on the IO dispatcher as a WorkManager job repeating every six
 * hours, but only while a connected network is available. schedulePeriodic enqueues under one
 * unique name with the KEEP policy, so repeated calls leave an existing schedule untouched. cancel
 * removes the job by that same name.
 */
package app.garlerex.keyboard.data.calendar

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background refresh of the calendar busy windows. Runs only on a connected network;
 * any failure asks WorkManager to retry.
 */
class CalendarRefreshWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Any thrown Exception turns into Result.retry, which lets WorkManager run the job again
        // under its backoff policy instead of marking it failed.
        return try {
            withContext(Dispatchers.IO) {
                CalendarAccounts.refreshBusy(applicationContext)
            }
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }

    companion object {
        private const val PERIODIC = "relay-calendar-refresh-periodic"

        fun schedulePeriodic(context: Context) {
            // The six-hour period matches the six-hour threshold BookingsCache.isStale uses.
            val request = PeriodicWorkRequest.Builder(CalendarRefreshWorker::class.java, 6, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // KEEP means a schedule that already exists keeps its original request and timing.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC)
        }
    }
}
