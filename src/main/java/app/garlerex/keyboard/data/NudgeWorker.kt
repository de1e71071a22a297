package app.garlerex.keyboard.data

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Re-nudge worker. If the keyboard is still not enabled, it raises the
 * set-up notification again; otherwise it does nothing.
 */
class NudgeWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        if (!KeyboardActivationState.isEnabled(applicationContext)) {
            ActivationNudge.show(applicationContext)
        }
        // This reports success whether or not the nudge was shown, so a run is never retried.
        // Repeats come only from how the work is scheduled.
        return Result.success()
    }
}
