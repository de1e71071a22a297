package app.garlerex.keyboard.data.sync

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Persists the sync configuration. The pairing material (sync id, sync key) lives in
 * EncryptedSharedPreferences; if those can't be created nothing is stored or read.
 * Also stores the relay version, content hash and last sync time.
 */
class SyncKeyStore(context: Context) {

    /**
     * Any failure while building the key or the file leaves no store, so nothing is written in
     * plain text.
     */
    private val prefs: SharedPreferences? = try {
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            FILE,
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (t: Throwable) {
        null
    }

    var syncId: String?
        get() = prefs?.getString(K_ID, null)
        set(v) {
            val e = prefs?.edit() ?: return
            // Null removes the entry, so the getter returns null again instead of a stale value.
            if (v == null) e.remove(K_ID) else e.putString(K_ID, v)
            e.apply()
        }

    var key: String?
        get() = prefs?.getString(K_KEY, null)
        set(v) {
            val e = prefs?.edit() ?: return
            if (v == null) e.remove(K_KEY) else e.putString(K_KEY, v)
            e.apply()
        }

    /**
     * Reads 0 when absent; savePairing resets it to 0 for each new pairing.
     */
    var version: Int
        get() = prefs?.getInt(K_VER, 0) ?: 0
        set(v) { prefs?.edit()?.putInt(K_VER, v)?.apply() }

    var contentHash: String?
        get() = prefs?.getString(K_HASH, null)
        set(v) {
            val e = prefs?.edit() ?: return
            if (v == null) e.remove(K_HASH) else e.putString(K_HASH, v)
            e.apply()
        }

    /**
     * 0L means no sync has been recorded.
     */
    var lastSyncedMillis: Long
        get() = prefs?.getLong(K_AT, 0L) ?: 0L
        set(v) { prefs?.edit()?.putLong(K_AT, v)?.apply() }

    /** Stable per-install device id. Generated once. */
    val deviceId: String
        get() {
            val existing = prefs?.getString(K_DEVICE, null)
            if (existing != null) return existing
            // Fixed prefix plus the first 8 hex characters of a random UUID, e.g.
            // "android-3f2a9c1b".
            val fresh = "android-${UUID.randomUUID().toString().take(8)}"
            prefs?.edit()?.putString(K_DEVICE, fresh)?.apply()
            return fresh
        }

    /** Paired = id + key present AND the pairing has been confirmed. */
    val paired: Boolean get() = syncId != null && key != null && confirmed

    /** Persisted so a cold start preserves the confirmed state. */
    private var confirmed: Boolean
        get() = prefs?.getBoolean(K_CONFIRMED, false) ?: false
        set(v) { prefs?.edit()?.putBoolean(K_CONFIRMED, v)?.apply() }

    /** Persist a fresh pairing; it starts unconfirmed with version 0 and no content hash. */
    fun savePairing(id: String, key: String) {
        // One edit, so id, key, reset version, cleared hash and the unconfirmed flag are applied
        // together.
        (prefs ?: return).edit()
            .putString(K_ID, id)
            .putString(K_KEY, key)
            .putInt(K_VER, 0)
            .remove(K_HASH)
            .putBoolean(K_CONFIRMED, false)
            .apply()
    }

    /**
     * paired stays false after savePairing until this is called.
     */
    fun confirmPairing() { confirmed = true }

    /**
     * The device id is kept, so it stays the same across pairings.
     */
    fun unpair() {
        (prefs ?: return).edit()
            .remove(K_ID).remove(K_KEY).remove(K_VER).remove(K_HASH).remove(K_AT).remove(K_CONFIRMED)
            .apply()
    }

    /**
     * These names are the stored keys; renaming one orphans values already on disk.
     */
    private companion object {
        const val FILE = "relay_sync_secure"
        const val K_ID = "sync_id"
        const val K_KEY = "sync_key"
        const val K_VER = "sync_version"
        const val K_HASH = "sync_hash"
        const val K_AT = "sync_at"
        const val K_CONFIRMED = "sync_confirmed"
        const val K_DEVICE = "sync_device"
    }
}
