/*
 * Publishes one flat, read-only root to the system document picker, listing image and PDF vault
 * items as its only children. Each query rebuilds the list with vendableDocs, which reloads and
 * parses the imported vault and checks the store and the session. Sensitive items appear only
 * while the session token is valid at query time. openDocument writes a decrypted copy into the
 * cache directory through VaultFileStore and returns a read-only descriptor on that copy.
 * displayName and mimeOf fill the listing, and displayName also names the cache file.
 */
package app.garlerex.keyboard.data

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import app.garlerex.keyboard.R
import app.garlerex.keyboard.domain.SessionToken
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import java.io.File
import java.io.FileNotFoundException

/**
 * Exposes the vault's stored images and PDFs as a read-only DocumentsProvider root, so the
 * system file picker can offer them.
 */
class VaultDocumentsProvider : DocumentsProvider() {

    /**
     * No state is prepared here. Every query reads context, session and store afresh.
     */
    override fun onCreate(): Boolean = true

    override fun queryRoots(projection: Array<out String>?): Cursor {
        val cursor = MatrixCursor(projection ?: DEFAULT_ROOT_PROJECTION)
        val ctx = context ?: return cursor
        // Only advertise the root while there is something to vend.
        if (vendableDocs().isEmpty()) return cursor
        val row = cursor.newRow()
        row.add(DocumentsContract.Root.COLUMN_ROOT_ID, ROOT_ID)
        row.add(DocumentsContract.Root.COLUMN_DOCUMENT_ID, ROOT_DOC_ID)
        row.add(DocumentsContract.Root.COLUMN_TITLE, ctx.getString(R.string.documents_root_title))
        row.add(DocumentsContract.Root.COLUMN_FLAGS, DocumentsContract.Root.FLAG_LOCAL_ONLY)
        row.add(DocumentsContract.Root.COLUMN_ICON, R.mipmap.ic_launcher)
        // Supported MIME types are one newline-separated string, as DocumentsContract expects.
        row.add(DocumentsContract.Root.COLUMN_MIME_TYPES, "image/*\napplication/pdf")
        return cursor
    }

    override fun queryDocument(documentId: String?, projection: Array<out String>?): Cursor {
        val cursor = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)
        // The root is a synthetic directory with no backing item and an unknown size.
        if (documentId == ROOT_DOC_ID) {
            val row = cursor.newRow()
            row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, ROOT_DOC_ID)
            row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, context?.getString(R.string.documents_root_title) ?: "Relay")
            row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.MIME_TYPE_DIR)
            row.add(DocumentsContract.Document.COLUMN_FLAGS, 0)
            row.add(DocumentsContract.Document.COLUMN_SIZE, null)
            return cursor
        }
        // An unknown id, or a sensitive item while locked, yields an empty cursor rather than an
        // error.
        vendableDocs().find { it.id == documentId }?.let { addDocumentRow(cursor, it) }
        return cursor
    }

    override fun queryChildDocuments(parentDocumentId: String?, projection: Array<out String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)
        // The hierarchy is one level deep: only the root has children.
        if (parentDocumentId != ROOT_DOC_ID) return cursor
        vendableDocs().forEach { addDocumentRow(cursor, it) }
        return cursor
    }

    override fun openDocument(documentId: String?, mode: String?, signal: CancellationSignal?): ParcelFileDescriptor {
        val ctx = context ?: throw FileNotFoundException("no context")
        // Any mode containing w, a or t is refused, so "r" passes, and a null mode is treated as a
        // read.
        if (mode != null && ('w' in mode || 'a' in mode || 't' in mode)) throw FileNotFoundException("Relay documents are read-only")
        val item = vendableDocs().find { it.id == documentId }
            ?: throw FileNotFoundException("No such document / vault locked")
        // Materialize the decrypted bytes to a cache file via VaultFileStore.
        val outbox = File(ctx.cacheDir, DOCS_OUTBOX_DIR)
        // materializeTo returns a path, not a File, and null when the bytes cannot be produced.
        // The copy is named by displayName inside the docs_outbox cache subdirectory.
        val file = VaultFileStore.materializeTo(ctx, item.id, outbox, displayName(item))
            ?: throw FileNotFoundException("Could not read document")
        // Vend the cache file read-only.
        return ParcelFileDescriptor.open(File(file), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * The documents we will vend: image/PDF items whose files are present in the store; sensitive
     * ones only while the vault session is valid.
     */
    private fun vendableDocs(): List<VaultItem> {
        val ctx = context ?: return emptyList()
        val session: SessionToken? = VaultSession.token
        // An expired token counts as locked, the same as having no token.
        val unlocked = session != null && session.isValidAt(System.currentTimeMillis())
        // The whole vault is loaded and parsed on every call, so each query reflects the current
        // import.
        val items = VaultJson.parseVault(ImportedVaultStore.load(ctx))
        return items
            .filter { it.kind == VaultKind.Image || it.kind == VaultKind.Pdf }
            .filter { VaultFileStore.exists(ctx, it.id) }
            .filter { unlocked || !it.sensitive } // unlocked: all media; locked: non-sensitive only
    }

    private fun addDocumentRow(cursor: MatrixCursor, item: VaultItem) {
        val row = cursor.newRow()
        row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, item.id)
        row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, displayName(item))
        row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, mimeOf(item))
        row.add(DocumentsContract.Document.COLUMN_FLAGS, 0) // read-only
        row.add(DocumentsContract.Document.COLUMN_SIZE, item.payload.sizeBytes)
    }

    /**
     * The payload's own MIME type wins. Otherwise PDFs get application/pdf and every other kind
     * gets image/jpeg.
     */
    private fun mimeOf(item: VaultItem): String =
        item.payload.mime ?: if (item.kind == VaultKind.Pdf) "application/pdf" else "image/jpeg"

    private fun displayName(item: VaultItem): String {
        // A non-blank stored file name is returned as is, with no extension added.
        item.payload.fileName?.takeIf { it.isNotBlank() }?.let { return it }
        val ext = if (item.kind == VaultKind.Pdf) "pdf" else "jpg"
        // Characters outside letters, digits, dot, underscore, space and hyphen become "_". For
        // example, the label "My/Photo:1" becomes "My_Photo_1.jpg", and a blank label falls back
        // to the item id.
        val base = (item.label.takeIf { it.isNotBlank() } ?: item.id).replace(Regex("[^A-Za-z0-9._ -]"), "_")
        return "$base.$ext"
    }

    companion object {
        const val AUTHORITY = "app.garlerex.keyboard.documents"
        private const val ROOT_ID = "relay-vault"
        private const val ROOT_DOC_ID = "root"
        private const val DOCS_OUTBOX_DIR = "docs_outbox"
        private val DEFAULT_ROOT_PROJECTION = arrayOf(
            DocumentsContract.Root.COLUMN_ROOT_ID,
            DocumentsContract.Root.COLUMN_DOCUMENT_ID,
            DocumentsContract.Root.COLUMN_TITLE,
            DocumentsContract.Root.COLUMN_FLAGS,
            DocumentsContract.Root.COLUMN_ICON,
            DocumentsContract.Root.COLUMN_MIME_TYPES,
        )
        private val DEFAULT_DOCUMENT_PROJECTION = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE,
        )

        /** Tell the system to re-query our roots. */
        fun notifyRootsChanged(context: Context) {
            // Any exception from notifyChange is swallowed, so callers are never disrupted by a
            // failed notification.
            runCatching {
                context.contentResolver.notifyChange(DocumentsContract.buildRootsUri(AUTHORITY), null)
            }
        }
    }
}
