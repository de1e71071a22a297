/*
 * Gives each install one stable six-character code. The first call generates and stores it, and
 * later calls return the stored value.
 */
package app.garlerex.keyboard.ui

import android.content.Context

/**
 * Lightweight, offline referral identity. One short random code per install, persisted
 * in SharedPreferences (same pattern as [OnboardingPrefs]); no account needed.
 *
 * Charset drops 0/O/1/I/L so the code is easy to read aloud.
 */
internal object ReferralCode {
    private const val PREFS = "relay_referral"
    private const val KEY_CODE = "code"
    /**
     * 31 characters in six positions give 31^6 = 887,503,681 possible codes.
     */
    private const val CHARSET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    fun forDevice(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_CODE, null)?.let { return it }
        val fresh = (1..6).map { CHARSET.random() }.joinToString("")
        // apply writes asynchronously, but the caller gets the new code at once.
        prefs.edit().putString(KEY_CODE, fresh).apply()
        return fresh
    }
}
