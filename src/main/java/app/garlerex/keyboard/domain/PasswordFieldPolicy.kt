package app.garlerex.keyboard.domain

import android.text.InputType

/**
 * Decides whether a field is a password field from its raw `inputType` — same values
 * the keyboard already sees, no view lookups. Keep close to the AOSP definition:
 *
 *   TYPE_CLASS_TEXT (0x01) |
 *     TYPE_TEXT_VARIATION_PASSWORD                (0x80)
 *     TYPE_TEXT_VARIATION_VISIBLE_PASSWORD        (0x90)
 *     TYPE_TEXT_VARIATION_WEB_PASSWORD            (0xe0)
 *   TYPE_CLASS_NUMBER (0x02) |
 *     TYPE_NUMBER_VARIATION_PASSWORD              (0x10)
 */
object PasswordFieldPolicy {
    fun isPasswordField(field: FieldContext): Boolean {
        // The mask keeps only the class bits, so flags such as multi-line or no-suggestions don't
        // affect the match.
        val inputClass = field.inputType and InputType.TYPE_MASK_CLASS
        // Variations are whole values, not separate bits, so each one must be compared exactly.
        // For example, visible password 0x90 also has the 0x80 bit set.
        val variation = field.inputType and InputType.TYPE_MASK_VARIATION

        // Any class other than text or number is never a password field.
        return when (inputClass) {
            InputType.TYPE_CLASS_TEXT -> variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD

            InputType.TYPE_CLASS_NUMBER -> variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD

            else -> false
        }
    }
}
