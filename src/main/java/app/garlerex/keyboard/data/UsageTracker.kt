/*
 * Keeps a usage counter per item id in private shared preferences, raised by one on each record
 * call and read back as one map.
 */
package app.garlerex.keyboard.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Tracks how often each item is used.
 */
class UsageTracker(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun record(id: String) {
        prefs.edit().putInt(id, prefs.getInt(id, 0) + 1).apply()
    }

    /**
     * Entries whose value is not an Int are skipped, so only counters appear.
     */
    fun counts(): Map<String, Int> =
        prefs.all.mapNotNull { (key, value) -> (value as? Int)?.let { key to it } }.toMap()

    private companion object { const val PREFS = "instantfill_usage" }
}
