package app.garlerex.keyboard.ui

import android.content.Context

/**
 * Schalter fuer die App-Entsperrung. Standard AN; in den Einstellungen
 * abschaltbar.
 */
object AppUnlockPrefs {

    private const val PREFS = "relay_app_unlock"
    private const val KEY_ENABLED = "enabled"

    /** Standard: AN. */
    fun enabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)

    /**
     * apply() writes asynchronously, but enabled() reads the in-memory value, so the change is
     * visible at once.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ENABLED, enabled).apply()
    }
}
