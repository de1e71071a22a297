package app.garlerex.keyboard.ui

import android.content.Context
import android.content.SharedPreferences

import app.garlerex.keyboard.domain.SensitiveWindowPolicy

/**
 * The re-lock window: how many minutes a sensitive item stays unlocked after it was armed.
 */
object SensitiveWindowPrefs {
    private const val PREFS = "relay_sensitive_window"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_MINUTES = "minutes"
    private const val KEY_ARMED_AT = "armedAt"

    const val DEFAULT_MINUTES = 15
    /** Offered choices: 1, 5, 15, and 1 hr. */
    val CHOICES = listOf(1, 5, 15, 60)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The window is on unless the user has turned it off.
     */
    fun enabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun minutes(context: Context): Int = prefs(context).getInt(KEY_MINUTES, DEFAULT_MINUTES)

    fun setMinutes(context: Context, minutes: Int) {
        // Values are stored as given, and nothing here limits them to CHOICES.
        prefs(context).edit().putInt(KEY_MINUTES, minutes).apply()
    }

    /**
     * The Long literal makes this Long arithmetic. For example, 15 minutes gives 15 × 60_000 =
     * 900_000 ms.
     */
    fun ttlMillis(context: Context): Long = minutes(context) * 60_000L

    /** Start/refresh the unlock window at [nowMillis]. */
    fun arm(context: Context, nowMillis: Long = System.currentTimeMillis()) {
        prefs(context).edit().putLong(KEY_ARMED_AT, nowMillis).apply()
    }

    /** Reset the window so it has to be armed again. */
    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_ARMED_AT).apply()
    }

    /**
     * A value of 0 means never armed or cleared, so the window counts as opened at the epoch.
     */
    private fun armedAt(context: Context): Long = prefs(context).getLong(KEY_ARMED_AT, 0L)

    fun isUnlocked(context: Context, sensitive: Boolean, nowMillis: Long = System.currentTimeMillis()): Boolean =
        SensitiveWindowPolicy.isUnlocked(sensitive, enabled(context), armedAt(context), nowMillis, ttlMillis(context))
}

/** Human label for a minute count: below 60 → "N min", 60 and up → "1 hr". */
fun sensitiveWindowLabel(minutes: Int): String =
    if (minutes >= 60) "1 hr" else "$minutes min"
