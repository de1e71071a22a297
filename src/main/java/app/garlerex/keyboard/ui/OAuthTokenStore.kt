package app.garlerex.keyboard.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Persists provider **refresh tokens** in an encrypted store (Android Keystore master
 * key + EncryptedSharedPreferences), separate from the non-secret account summaries
 * in [AccountStore].
 */
object OAuthTokenStore {
    /**
     * Renaming this file orphans tokens already stored.
     */
    private const val FILE = "relay_oauth_secure"

    /**
     * The store is opened again on every call rather than cached.
     */
    private fun prefs(context: Context): SharedPreferences? = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (_: Throwable) {
        // Encrypted store unavailable: nothing is written in plain text, and nothing loads, so the
        // feature degrades rather than crashes.
        null
    }

    /**
     * apply() writes to disk asynchronously and reports no failure.
     */
    fun save(context: Context, slot: String, refreshToken: String) {
        prefs(context)?.edit()?.putString(slot, refreshToken)?.apply()
    }

    /**
     * Null when nothing was saved for this slot, it was deleted, or the encrypted store is unavailable.
     */
    fun load(context: Context, slot: String): String? = prefs(context)?.getString(slot, null)

    fun delete(context: Context, slot: String) {
        prefs(context)?.edit()?.remove(slot)?.apply()
    }
}
