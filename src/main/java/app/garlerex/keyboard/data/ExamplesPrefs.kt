package app.garlerex.keyboard.data

import android.content.Context

/**
 * Persists whether the bundled example vault items have been removed, so the
 * choice survives app launches and process restarts.
 */
object ExamplesPrefs {

    /**
     * Changing either name orphans the stored value, and removed() then reports false, the
     * default.
     */
    private const val PREFS = "relay.examples"
    private const val KEY_REMOVED = "examplesRemoved"

    fun removed(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_REMOVED, false)

    fun setRemoved(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_REMOVED, value).apply()
    }
}
