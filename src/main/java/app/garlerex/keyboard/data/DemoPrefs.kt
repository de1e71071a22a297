package app.garlerex.keyboard.data

import android.content.Context

/**
 * The keyboard's demo settings: which persona is active and whether to read the real vault.
 * Stored in the keyboard's own SharedPreferences.
 */
object DemoPrefs {
    private const val PREFS = "instantfill_demo"
    private const val KEY_PERSONA = "persona"
    private const val KEY_REAL = "useRealVault"
    private val DEFAULT = DemoPersona.OfficeManager

    fun persona(context: Context): DemoPersona {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PERSONA, DEFAULT.name)
        // A stored name that no longer matches a DemoPersona constant makes valueOf throw, so
        // OfficeManager is returned.
        return runCatching { DemoPersona.valueOf(stored ?: DEFAULT.name) }.getOrDefault(DEFAULT)
    }

    fun setPersona(context: Context, persona: DemoPersona) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_PERSONA, persona.name).apply()
    }

    /**
     * The real vault stays off until set to true.
     */
    fun useRealVault(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_REAL, false)

    fun setUseRealVault(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_REAL, value).apply()
    }

    /** Resets demo state to defaults. */
    fun reset(context: Context) {
        // Clearing both keys leaves persona() returning OfficeManager and useRealVault() returning
        // false.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
