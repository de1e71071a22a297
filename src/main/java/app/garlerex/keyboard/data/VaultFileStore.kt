package app.garlerex.keyboard.data

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import java.io.File

/**
 * Per-blob **encrypted** file store for the keyboard vault: a file blob lives in
 * `filesDir/vault_files/<ref>.enc`, encrypted with AES-256-GCM via
 * `androidx.security.crypto.EncryptedFile` keyed by the Android Keystore master key.
 * [materializeToOutbox] writes a *decrypted copy* into the IME **outbox** under `cacheDir`, so
 * the decrypted copies are transient cache files rather than part of the blob store.
 * All blobs are removed by [clear].
 */
object VaultFileStore {

    private const val DIR = "vault_files"

    /** Encrypt [bytes] to `filesDir/vault_files/<ref>.enc` (overwriting any existing blob for [ref]). */
    fun save(context: Context, ref: String, bytes: ByteArray) {
        val out = target(context, ref).also { it.parentFile?.mkdirs() }
        // EncryptedFile will not open an output stream over an existing file, so the old blob is
        // deleted first to allow overwriting.
        if (out.exists()) out.delete()
        encryptedFile(context, out).openFileOutput().use { it.write(bytes) }
    }

    /** Whether an encrypted blob exists for [ref]. */
    fun exists(context: Context, ref: String): Boolean = target(context, ref).exists()

    /**
     * Decrypt the stored blob for [ref] into the IME **outbox** as [outName] and return the absolute
     * path. Delegates to [materializeTo] with the standard outbox directory.
     * `null` when missing or on any error.
     */
    fun materializeToOutbox(context: Context, ref: String, outName: String): String? =
        materializeTo(context, ref, File(context.cacheDir, "ime_outbox"), outName)

    /**
     * Decrypt the stored blob for [ref] into [outDir] as [outName] and return the absolute path.
     * `null` when the blob is missing or on any error. Leaves a plaintext copy in [outDir].
     */
    fun materializeTo(context: Context, ref: String, outDir: File, outName: String): String? {
        // Decryption or IO failures also yield null instead of throwing.
        return runCatching {
            val src = target(context, ref)
            // This return exits materializeTo directly, so a missing blob never creates outDir.
            if (!src.exists()) return null
            outDir.mkdirs()
            val out = File(outDir, outName)
            if (out.exists()) out.delete()
            encryptedFile(context, src).openFileInput().use { input ->
                out.outputStream().use { output -> input.copyTo(output) }
            }
            out.absolutePath
        }.getOrNull()
    }

    /** Remove every encrypted blob. */
    fun clear(context: Context) {
        File(context.filesDir, DIR).deleteRecursively()
    }

    /**
     * Any character outside letters, digits, '.', '_' and '-' becomes '_', so "a/b" maps to
     * "a_b.enc". The refs "a/b" and "a_b" therefore share one file.
     */
    private fun target(context: Context, ref: String): File {
        // Defensive: guard against path-separator games in the ref.
        val safe = ref.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(File(context.filesDir, DIR), "$safe.enc")
    }

    /**
     * Blobs can only be read back with the same scheme, so changing AES256_GCM_HKDF_4KB leaves
     * existing blobs unreadable.
     */
    private fun encryptedFile(context: Context, file: File): EncryptedFile =
        EncryptedFile.Builder(
            context, file,
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB,
        ).build()
}
