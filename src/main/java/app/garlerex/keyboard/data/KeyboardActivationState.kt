package app.garlerex.keyboard.data

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.inputmethod.InputMethodManager

/**
 * Shared keyboard-activation state: whether our IME is enabled and whether it
 * is the currently selected input method.
 */
object KeyboardActivationState {

    /**
     * True if our IME package appears in the system's enabled-keyboards list
     * (the list in Settings → … → Enabled keyboards).
     */
    fun isEnabled(context: Context): Boolean {
        // A missing input-method service reads as not enabled instead of throwing.
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            ?: return false
        return try {
            // This matches by package only, so any input method declared by this app counts as
            // enabled. Any failure while querying counts as not enabled.
            imm.enabledInputMethodList.any { it.packageName == context.packageName }
        } catch (_: Throwable) {
            false
        }
    }

    /** True if the user has set our keyboard as the ACTIVE input method. */
    fun isSelected(context: Context): Boolean {
        return try {
            val current = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.DEFAULT_INPUT_METHOD,
            ) ?: return false
            // The setting holds a flattened component name. A missing or unparseable value, or any
            // exception, reads as not selected.
            val active = ComponentName.unflattenFromString(current)
                ?: return false
            active.packageName == context.packageName
        } catch (_: Throwable) {
            false
        }
    }
}
