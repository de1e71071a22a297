/*
 * Holds three onboarding flags in a private SharedPreferences file. Each getter reads false until
 * its setter has run, and every write uses apply, so it is queued rather than finished when the
 * call returns. restartGuide clears only the guide flag.
 */
package app.garlerex.keyboard.ui

import android.content.Context

/**
 * Tiny onboarding flags: did the user see the trust screen / tap "Get started", and did
 * they finish the visual guide? Not secrets, so plain SharedPreferences is fine.
 */
object OnboardingPrefs {
    /**
     * Renaming the file or any key would make existing installs read every flag as false again.
     */
    private const val PREFS = "relay_onboarding"
    private const val KEY_TRUST_SEEN = "trustScreenSeen"
    private const val KEY_STARTED = "hasStarted"
    private const val KEY_GUIDE_DONE = "guideCompleted"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun hasSeenTrustScreen(context: Context): Boolean =
        prefs(context).getBoolean(KEY_TRUST_SEEN, false)

    fun setSeenTrustScreen(context: Context) {
        // This setter can only store true, so the trust flag cannot be cleared through this
        // object.
        prefs(context).edit().putBoolean(KEY_TRUST_SEEN, true).apply()
    }

    fun hasStarted(context: Context): Boolean =
        prefs(context).getBoolean(KEY_STARTED, false)

    fun setStarted(context: Context) {
        prefs(context).edit().putBoolean(KEY_STARTED, true).apply()
    }

    fun guideCompleted(context: Context): Boolean =
        prefs(context).getBoolean(KEY_GUIDE_DONE, false)

    /**
     * The done parameter lets restartGuide reuse this setter to store false.
     */
    fun setGuideCompleted(context: Context, done: Boolean = true) {
        prefs(context).edit().putBoolean(KEY_GUIDE_DONE, done).apply()
    }

    /** Forget the guide so it replays, while keeping the trust + setup flags. */
    fun restartGuide(context: Context) {
        setGuideCompleted(context, false)
    }
}
