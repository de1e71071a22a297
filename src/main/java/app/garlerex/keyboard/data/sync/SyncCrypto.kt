/*
 * Serializes vault items to JSON, seals them with the shared key and base64-encodes the result,
 * while decryptBlob undoes those steps in reverse order. contentHash hashes the same JSON without
 * encrypting it.
 */
package app.garlerex.keyboard.data.sync

import app.garlerex.keyboard.data.VaultCipher
import app.garlerex.keyboard.data.VaultJson
import app.garlerex.keyboard.model.VaultItem
import java.security.MessageDigest
import java.util.Base64

object SyncCrypto {

    fun encryptBlob(items: List<VaultItem>, key: String): String {
        val plaintext = VaultJson.writeVault(items)
        val sealed = VaultCipher.encrypt(plaintext, key)
        return Base64.getEncoder().encodeToString(sealed)
    }

    fun decryptBlob(blobBase64: String, key: String): List<VaultItem> {
        // Trimming drops surrounding whitespace such as a trailing newline, which the basic
        // decoder would reject.
        val sealed = Base64.getDecoder().decode(blobBase64.trim())
        return VaultJson.parseVault(VaultCipher.decrypt(sealed, key))
    }

    /** SHA-256 hex over the item JSON produced by the vault writer. */
    fun contentHash(items: List<VaultItem>): String {
        val bytes = VaultJson.writeVault(items).toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte is zero-padded and negative bytes print unsigned, so -1 gives "ff" and 10
        // gives "0a", and the hash is always 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
