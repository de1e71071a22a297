package app.garlerex.keyboard.ime

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import app.garlerex.keyboard.R
import app.garlerex.keyboard.data.FunnelPrefs
import app.garlerex.keyboard.data.VaultRepository
import app.garlerex.keyboard.domain.InsertMode
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import java.io.File

/**
 * Inserts a VaultItem into the currently focused field according to the given [InsertMode]:
 *
 *   - [InsertMode.CommitText] → commit the item's text (or Maps URL for locations).
 *   - [InsertMode.CommitContent] → commit a file via InputConnectionCompat + FileProvider; if the
 *     file can't be materialized or the commit is refused, fall back to the clipboard.
 *   - [InsertMode.Clipboard] → copy to the clipboard.
 *   - [InsertMode.ShareViaCompanion] → hand the item to another app via [ShareHandoff].
 *   - [InsertMode.Blocked] → insert nothing.
 *
 * Files staged for FileProvider are tracked and deleted by [wipeOutbox].
 */
class ItemInserter(
    private val context: Context,
    private val repo: VaultRepository,
    private val share: ShareHandoff,
) {
    /**
     * Staged files from every mode stay listed, even after a refused commit, until wipeOutbox
     * deletes them.
     */
    private val outboxFiles = mutableListOf<File>()

    /**
     * Blocked and Failed leave the funnel breadcrumb untouched; any of the three success results
     * marks it.
     */
    fun insert(item: VaultItem, mode: InsertMode, ic: InputConnection?, editorInfo: EditorInfo?): InsertResult {
        val result = when (mode) {
            InsertMode.CommitText -> commitText(item, ic)
            InsertMode.CommitContent -> commitContent(item, ic, editorInfo)
            InsertMode.Clipboard -> copyToClipboard(item)
            InsertMode.ShareViaCompanion -> shareViaCompanion(item)
            InsertMode.Blocked -> InsertResult.Blocked
        }
        // Funnel breadcrumb: record the first successful insert.
        if (result == InsertResult.Inserted || result == InsertResult.CopiedToClipboard
            || result == InsertResult.SharedViaCompanion) FunnelPrefs.markFirstInsert(context)
        return result
    }

    private fun commitText(item: VaultItem, ic: InputConnection?): InsertResult {
        val text: String = when (item.kind) {
            VaultKind.Text -> item.payload.text
            // Location is inserted as its Maps URL text.
            VaultKind.Location -> item.payload.resolvedMapsUrl()
            else -> null
        } ?: return InsertResult.Failed
        // Cursor position 1 puts the cursor just after the inserted text; a null connection gives
        // Failed.
        return if (ic?.commitText(text, 1) == true) InsertResult.Inserted else InsertResult.Failed
    }

    private fun commitContent(item: VaultItem, ic: InputConnection?, editorInfo: EditorInfo?): InsertResult {
        // Without a connection or editor info there is no target, so this returns Failed instead
        // of falling back to the clipboard.
        if (ic == null || editorInfo == null) return InsertResult.Failed
        // No file for this item → fall back to the clipboard.
        val path = repo.materializeFile(item) ?: return copyToClipboard(item)
        val file = File(path)
        // Tracked before the commit so the file is still wiped if the editor refuses it.
        outboxFiles.add(file)
        // The authority must match a FileProvider declared for this app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "app.garlerex.keyboard.files", file)
        val description = ClipDescription(item.label, arrayOf(item.payload.mime ?: "application/octet-stream"))
        if (item.sensitive) {
            description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        }
        val info = InputContentInfoCompat(uri, description, /* linkUri = */ null)
        // The read grant lets the editor's app open the content URI without any other access.
        val ok = InputConnectionCompat.commitContent(ic, editorInfo, info,
            InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null)
        if (ok) return InsertResult.Inserted
        // A refusal falls back to the clipboard, which calls materializeFile again for file kinds.
        return copyToClipboard(item)
    }

    private fun copyToClipboard(item: VaultItem): InsertResult {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return InsertResult.Failed // no clipboard service → fail soft
        val clip = when (item.kind) {
            // Missing text returns Failed before anything reaches the clipboard.
            VaultKind.Text -> ClipData.newPlainText(item.label, item.payload.text ?: return InsertResult.Failed)
            // Location is copied as its Maps URL text.
            VaultKind.Location -> ClipData.newPlainText(item.label, item.payload.resolvedMapsUrl() ?: return InsertResult.Failed)
            // Image and Pdf are copied as a FileProvider URI.
            VaultKind.Image, VaultKind.Pdf -> {
                val path = repo.materializeFile(item) ?: return InsertResult.Failed
                val file = File(path)
                outboxFiles.add(file)
                val uri = FileProvider.getUriForFile(context, "app.garlerex.keyboard.files", file)
                ClipData.newUri(context.contentResolver, item.label, uri)
            }
        }
        // The sensitive flag asks the system to hide the content in clipboard previews.
        if (item.sensitive) clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
        cm.setPrimaryClip(clip)
        toast(context.getString(R.string.kb_toast_copied))
        return InsertResult.CopiedToClipboard
    }

    private fun shareViaCompanion(item: VaultItem): InsertResult {
        // Stage the item's file, if any, and hand its URI to the share handoff.
        val path = repo.materializeFile(item)
        // Items without a file pass a null URI; the handoff decides whether that can be shared.
        val uri = path?.let {
            val file = File(it)
            outboxFiles.add(file)
            FileProvider.getUriForFile(context, "app.garlerex.keyboard.files", file)
        }
        return if (share.shareItem(item.id, uri)) {
            toast(context.getString(R.string.toast_shared)); InsertResult.SharedViaCompanion
        } else InsertResult.Failed
    }

    /** Best-effort deletion of staged FileProvider files and the `ime_outbox` cache directory. */
    fun wipeOutbox() {
        outboxFiles.forEach { file -> runCatching { if (file.exists()) file.delete() } }
        outboxFiles.clear()
        // Also removes the whole ime_outbox directory, covering files not in this instance's list;
        // errors are ignored.
        runCatching { File(context.cacheDir, "ime_outbox").deleteRecursively() }
    }

    private fun toast(msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
