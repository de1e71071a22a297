/*
 * Runs one sync through the currently resolved transport; returning from syncNow reports success,
 * and any Exception it throws asks WorkManager to retry.
 */
package app.garlerex.keyboard.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Periodic WorkManager job that runs [SyncEngine.syncNow]; retries on failure.
 */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        return try {
            // Resolved each run, so a later override is picked up.
            val transport = SyncTransportProvider.resolve(applicationContext)
            SyncEngine.syncNow(applicationContext, transport)
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
