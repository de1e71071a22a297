/*
 * Stores one flag in private shared preferences that records whether the home checklist was
 * hidden; it reads false until setHidden runs.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context

/** Whether the home checklist has been hidden. */
internal object ChecklistPrefs {
    private const val PREFS = "relay_home_checklist"
    private const val KEY_HIDDEN = "hidden"
    fun hidden(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_HIDDEN, false)
    /**
     * This always writes true, and apply() saves the value asynchronously.
     */
    fun setHidden(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_HIDDEN, true).apply()
}
