package app.garlerex.keyboard.domain

import android.content.Context
import java.util.concurrent.TimeUnit

/**
 * Policy for the trial → paywall gate. The trial lasts [WINDOW_DAYS] days from
 * the first recorded start; on top of that, an item limit ([ITEM_LIMIT]) locks
 * the trial once more items than that exist.
 */
object TrialGate {
    /** Trial length in days (wall-clock from the first start). */
    const val WINDOW_DAYS = 30

    /** Free items in the trial; the 11th item locks the gate. */
    const val ITEM_LIMIT = 10

    private const val PREFS = "relay.trial"
    private const val KEY_STARTED_AT = "startedAt"

    fun start(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only the first start is recorded, so calling this again never restarts or extends the
        // trial.
        if (!prefs.contains(KEY_STARTED_AT)) {
            prefs.edit().putLong(KEY_STARTED_AT, System.currentTimeMillis()).apply()
        }
    }

    /**
     * Whether the trial has expired given the current [itemCount]: either more than
     * [WINDOW_DAYS] days have passed since the recorded start, or there are more than
     * [ITEM_LIMIT] items. Either condition triggers the paywall.
     */
    fun isPastGate(context: Context, itemCount: Int): Boolean {
        val start = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_STARTED_AT, 0L)
        // A missing start reads as 0 and never expires by time. The comparison is strict, so
        // exactly 30 days elapsed is still inside the trial.
        val elapsedTooLong = start > 0 && System.currentTimeMillis() - start > TimeUnit.DAYS.toMillis(WINDOW_DAYS.toLong())
        // The item check is also strict: 10 items pass and 11 lock.
        return elapsedTooLong || itemCount > ITEM_LIMIT
    }
}
