package app.garlerex.keyboard.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import java.io.File
import java.util.Base64

/**
 * Builds and consumes a "shared bundle" (.pcv file): one or more vault items encrypted with a
 * password. Building: fold a PDF/image blob back into its item's `payload.blobBase64` so the
 * recipient gets the document bytes too, then serialize + encrypt + write to our cache (a
 * FileProvider path), hand back a share Intent. Decoding: just decrypt and parse.
 */
object FamilyShare {

    private const val SHARE_OUTBOX_DIR = "share_outbox"
    private const val SHARE_TMP_DIR = "share_tmp"

    sealed interface Decoded {
        data class Ok(val pending: PendingImport) : Decoded
        data class Error(val message: String) : Decoded
    }

    /** What a successful decode hands back to the import flow, before the user confirms. */
    data class PendingImport(val items: List<VaultItem>, val isShared: Boolean) {
        val count: Int get() = items.size
        val labels: List<String> get() = items.map { it.label }
        val docCount: Int get() = items.count { it.payload.blobBase64 != null || it.payload.filePath != null }
    }

    /**
     * Build the encrypted bundle for [items] under [code]. Returns the written .pcv file (under
     * our cache's share-outbox directory), or null when [items] is empty.
     */
    fun buildBundle(context: Context, items: List<VaultItem>, code: String): File? {
        // An empty selection writes no file, so callers get null rather than an empty bundle.
        if (items.isEmpty()) return null
        val withBlobs = items.map { item ->
            val bytes = readBlobBytes(context, item)
            if (bytes != null) {
                val b64 = Base64.getEncoder().encodeToString(bytes)
                // filePath is set to the item's own id alongside the embedded bytes; items without
                // readable bytes pass through unchanged.
                item.copy(payload = item.payload.copy(filePath = item.id, blobBase64 = b64))
            } else item
        }
        val json = VaultJson.writeVault(withBlobs, shared = true)
        val encrypted = VaultCipher.encrypt(json, code)
        val label = if (withBlobs.size == 1) "item" else "items"
        val outDir = File(context.cacheDir, SHARE_OUTBOX_DIR).apply { mkdirs() }
        val out = File(outDir, "Relay-${withBlobs.size}-$label.pcv")
        // The file name depends only on the item count, so a new bundle of the same size replaces
        // the previous one.
        if (out.exists()) out.delete()
        out.writeBytes(encrypted)
        return out
    }

    fun shareIntent(context: Context, file: File): Intent {
        // This authority has to match a FileProvider whose paths cover the cache share-outbox
        // directory, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "app.garlerex.keyboard.files", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/octet-stream"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(send, "Send these items").apply {
            // The read grant is repeated on the chooser so the app picked from it can open the
            // stream URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /** Decode a chosen .pcv into items the caller can confirm + route. */
    fun decode(context: Context, uri: Uri, password: String): Decoded {
        return try {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return Decoded.Error("Couldn't read that file.")
            val json = VaultCipher.decrypt(bytes, password)
            val items = VaultJson.parseVault(json)
            // A bundle without a shared flag is treated as not shared.
            val shared = VaultJson.parseShared(json) ?: false
            Decoded.Ok(PendingImport(items = items, isShared = shared))
        } catch (_: VaultCipher.BadFormat) {
            Decoded.Error("That's not a vault (.pcv) file.")
        } catch (_: VaultCipher.WrongPassword) {
            Decoded.Error("Wrong password (or the file is corrupt).")
        } catch (e: Exception) {
            Decoded.Error("Import failed: ${e.message}")
        }
    }

    private fun readBlobBytes(context: Context, item: VaultItem): ByteArray? {
        // Only Image and Pdf items carry document bytes; every other kind is shared as metadata
        // alone.
        if (item.kind != VaultKind.Image && item.kind != VaultKind.Pdf) return null
        if (!VaultFileStore.exists(context, item.id)) return null
        val tmpDir = File(context.cacheDir, SHARE_TMP_DIR)
        val name = item.payload.fileName ?: item.id
        val path = VaultFileStore.materializeTo(context, item.id, tmpDir, name) ?: return null
        val file = File(path)
        val bytes = runCatching { file.readBytes() }.getOrNull()
        // The plaintext temp copy is removed once its bytes are in memory.
        if (bytes != null) runCatching { file.delete() }
        return bytes
    }
}
