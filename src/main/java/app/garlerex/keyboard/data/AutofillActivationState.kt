/*
 * Asks the system autofill manager whether this app's service is the enabled one; a missing
 * manager or any exception reads as false.
 */
package app.garlerex.keyboard.data

import android.content.Context
import android.view.autofill.AutofillManager

/** Whether Relay is the autofill service the user picked in the system settings. */
object AutofillActivationState {
    fun isEnabled(context: Context): Boolean =
        runCatching { context.getSystemService(AutofillManager::class.java)?.hasEnabledAutofillServices() == true }
            .getOrDefault(false)
}
