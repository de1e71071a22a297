/*
 * Encrypts a UTF-8 string into a self-describing password-protected blob, and decrypts such a blob
 * back. A key is derived from the password and a random salt, so the same salt must travel in the
 * header for decrypt to rebuild the key. The cipher's output has the tag last, and the file stores
 * it ahead of the body, so encrypt splits the output and decrypt rejoins it before verifying.
 */
package app.garlerex.keyboard.data

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Password-encrypted vault file.
 *
 * Format: MAGIC(4) ‖ salt(16) ‖ nonce(12) ‖ tag(16) ‖ ciphertext
 *
 *  - PBKDF2-HMAC-SHA256, 200k iters → 256-bit key.
 *  - AES/GCM/NoPadding with a 16-byte tag; the tag is stored ahead of the body, so body and tag
 *    are split and rejoined here.
 */
object VaultCipher {
    private val MAGIC = "PCV1".toByteArray(Charsets.UTF_8)
    private const val SALT_LEN = 16
    private const val NONCE_LEN = 12
    private const val TAG_LEN = 16
    private const val ITERATIONS = 200_000
    private const val KEY_LEN_BITS = 256

    class WrongPassword : Exception("Wrong password or corrupt file.")
    class BadFormat : Exception("Not a .pcv vault file.")

    fun decrypt(blob: ByteArray, password: String): String {
        /**
         * The header is 4+16+12+16 = 48 bytes, and `<=` means a blob must hold at least one body
         * byte, so a 48-byte blob throws BadFormat before any key work.
         */
        if (blob.size <= MAGIC.size + SALT_LEN + NONCE_LEN + TAG_LEN ||
            !blob.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) {
            throw BadFormat()
        }
        var i = MAGIC.size
        val salt = blob.copyOfRange(i, i + SALT_LEN); i += SALT_LEN
        val nonce = blob.copyOfRange(i, i + NONCE_LEN); i += NONCE_LEN
        val tag = blob.copyOfRange(i, i + TAG_LEN); i += TAG_LEN
        val body = blob.copyOfRange(i, blob.size)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // TAG_LEN * 8 gives a 128-bit tag length in bits, which must match the length used in
            // encrypt.
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), GCMParameterSpec(TAG_LEN * 8, nonce))
            // GCM decryption expects the tag after the ciphertext, so body ‖ tag restores the
            // order the cipher produced.
            String(cipher.doFinal(body + tag), Charsets.UTF_8)
        } catch (e: Exception) {
            // Key errors, tag mismatch from a wrong password or altered bytes, and invalid UTF-8
            // all surface as WrongPassword, and the cause is dropped.
            throw WrongPassword()
        }
    }

    fun encrypt(json: String, password: String, rng: SecureRandom = SecureRandom()): ByteArray {
        val salt = ByteArray(SALT_LEN).also { rng.nextBytes(it) }
        val nonce = ByteArray(NONCE_LEN).also { rng.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), GCMParameterSpec(TAG_LEN * 8, nonce))
        val sealed = cipher.doFinal(json.toByteArray(Charsets.UTF_8)) // body ‖ tag
        // Output length is plaintext length plus 16, so the last TAG_LEN bytes are the tag.
        val body = sealed.copyOfRange(0, sealed.size - TAG_LEN)
        val tag = sealed.copyOfRange(sealed.size - TAG_LEN, sealed.size)
        return MAGIC + salt + nonce + tag + body
    }

    /**
     * The same password and salt always give the same 256-bit key. This is how decrypt recovers
     * the encrypt key from the stored salt.
     */
    private fun deriveKey(password: String, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_LEN_BITS)
        val keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(keyBytes, "AES")
    }
}
