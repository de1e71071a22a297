package app.garlerex.keyboard.domain

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the "has the rating prompt already been offered" gate, so the prompt
 * is never repeated, and the counter of successful uses that gates when it is
 * first offered.
 */
object RatePromptPrefs {
    private const val PREFS = "relay.rate_prompt"
    private const val KEY_OFFERED = "alreadyOffered"
    private const val KEY_USES = "successfulUses"

    /** How many successful uses before we ever offer to ask for a rating. */
    const val MIN_SUCCESSFUL_USES = 3

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Records one successful use. Ignored once the prompt has already been offered. */
    fun recordSuccessfulUse(c: Context) {
        val p = prefs(c)
        // Counting stops once the prompt has been offered, so the stored count stays at its last
        // value.
        if (p.getBoolean(KEY_OFFERED, false)) return
        p.edit().putInt(KEY_USES, p.getInt(KEY_USES, 0) + 1).apply()
    }

    fun shouldOffer(c: Context): Boolean {
        val p = prefs(c)
        // The prompt needs both conditions: it has not been offered yet and at least three uses
        // have been recorded.
        return !p.getBoolean(KEY_OFFERED, false) &&
            p.getInt(KEY_USES, 0) >= MIN_SUCCESSFUL_USES
    }

    fun markOffered(c: Context) {
        // Nothing in this object clears the flag, so once set, shouldOffer always returns false.
        prefs(c).edit().putBoolean(KEY_OFFERED, true).apply()
    }
}
