package app.garlerex.keyboard.data.sync

import java.security.SecureRandom
import java.util.Base64
import org.json.JSONObject

/**
 * Relay pairing: a random sync id + a random 256-bit key, encoded as base64 JSON into a single
 * pairing code that's copied from one device and pasted on the other.
 */
object SyncPairing {
    data class Pairing(val id: String, val key: String)

    /**
     * 16 bytes give 22 characters and 32 bytes give 43, after padding is stripped.
     */
    fun create(rng: SecureRandom = SecureRandom()): Pairing =
        Pairing(id = "sync" + token(16, rng), key = token(32, rng))

    fun encode(p: Pairing): String =
        Base64.getEncoder().encodeToString(JSONObject().put("id", p.id).put("key", p.key).toString().toByteArray())

    fun decode(code: String): Pairing? {
        return try {
            // Bad base64, bad JSON or a missing field all end in null rather than an exception.
            val raw = String(Base64.getDecoder().decode(code.trim()))
            val j = JSONObject(raw)
            val id = j.getString("id")
            val key = j.getString("key")
            // Blank id or key is rejected too.
            if (id.isNotBlank() && key.isNotBlank()) Pairing(id, key) else null
        } catch (_: Throwable) { null }
    }

    /** Random bytes as unpadded base64url. */
    private fun token(nBytes: Int, rng: SecureRandom): String {
        val b = ByteArray(nBytes).also { rng.nextBytes(it) }
        // Standard base64 turned into base64url by swapping + and / and dropping = padding.
        return Base64.getEncoder().encodeToString(b)
            .replace("+", "-").replace("/", "_").replace("=", "")
    }
}
