package app.garlerex.keyboard.data

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import java.io.File

/**
 * At-rest store for an imported vault.
 *
 * The imported JSON is stored AES-256-GCM via [EncryptedFile] (Android Keystore master key).
 */
object ImportedVaultStore {

    private const val FILE = "vault.enc"

    fun exists(context: Context): Boolean = target(context).exists()

    /** Encrypt and persist [vaultJson], replacing any previous import. */
    fun save(context: Context, vaultJson: String) {
        val target = target(context)
        // EncryptedFile refuses to open an output over an existing file, so the old import is
        // deleted first.
        if (target.exists()) target.delete()
        encryptedFile(context, target).openFileOutput().use { out ->
            out.write(vaultJson.toByteArray(Charsets.UTF_8))
        }
        // The DocumentsProvider root's contents just changed — tell the system so an open
        // picker refreshes.
        VaultDocumentsProvider.notifyRootsChanged(context)
    }

    /** The decrypted imported vault JSON, or null when there is none (or it can't be read). */
    fun load(context: Context): String? {
        val target = target(context)
        if (!target.exists()) return null
        // A decryption failure, such as an unusable Keystore key, returns null just like a missing
        // file.
        return runCatching {
            encryptedFile(context, target).openFileInput().use { input ->
                input.readBytes().toString(Charsets.UTF_8)
            }
        }.getOrNull()
    }

    /** Forget the imported vault. */
    fun clear(context: Context) {
        // Deleting a missing file is a no-op.
        target(context).delete()
    }

    private fun target(context: Context): File = File(context.filesDir, FILE)

    private fun encryptedFile(context: Context, target: File): EncryptedFile {
        // The builder uses the library's default key alias, so each call resolves the same
        // Keystore key that wrote the file.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedFile.Builder(
            context,
            target,
            masterKey,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB,
        ).build()
    }
}
