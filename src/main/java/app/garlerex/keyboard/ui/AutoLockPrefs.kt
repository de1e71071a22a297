package app.garlerex.keyboard.ui

import android.content.Context

/**
 * Auto-Lock-Frist. Steuert, wie lange der Tresor entsperrt bleibt, bevor er
 * zusperrt. Standard: 60 Minuten.
 */
object AutoLockPrefs {

    private const val PREFS = "relay_autolock"
    private const val KEY_MINUTES = "minutes"

    /**
     * 60 minutes give a ttlMillis of 3,600,000 ms; multiplying by 60_000L makes the product a
     * Long, so large minute values do not overflow Int.
     */
    const val DEFAULT_MINUTES = 60

    /** Aktuelle Frist in Minuten (Standard [DEFAULT_MINUTES]). */
    fun minutes(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_MINUTES, DEFAULT_MINUTES)

    fun setMinutes(context: Context, minutes: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_MINUTES, minutes).apply()
    }

    /** Frist in Millisekunden. */
    fun ttlMillis(context: Context): Long = minutes(context) * 60_000L
}
