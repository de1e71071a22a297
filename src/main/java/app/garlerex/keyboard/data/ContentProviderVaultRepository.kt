package app.garlerex.keyboard.data

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri

import app.garlerex.keyboard.domain.SessionToken
import app.garlerex.keyboard.model.VaultCategory
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.model.VaultPayload

import java.io.File

import org.json.JSONObject

/**
 * Reads vault items from the content-provider bridge.
 *
 *  - [items] first queries [VaultContract.ITEMS_URI] expecting one row per item. If that
 *    cursor is a single `vault_json` column, or the query yields nothing, it falls back to
 *    [VaultContract.VAULT_URI] and parses the `vault_json` cell through [VaultJson.parseVault].
 *  - [sessionToken] queries [VaultContract.SESSION_URI] and reads `nonce` / `issued_at` /
 *    `ttl_millis` off the first returned row.
 *  - [materializeFile] copies an image or PDF item's bytes from [VaultContract.fileUri] into
 *    the app's cache directory.
 *
 * Error handling: any failing provider call yields an empty list or null instead of throwing.
 */
class ContentProviderVaultRepository(context: Context) : VaultRepository {

    /**
     * The application context is kept so the repository holds no reference to a shorter-lived
     * context.
     */
    private val appContext = context.applicationContext
    private val resolver: ContentResolver = appContext.contentResolver

    override fun items(): List<VaultItem> {
        // Try the row-per-item shape first; fall back to the whole-vault JSON.
        queryItemsCursor()?.let { return it }
        queryWholeVaultJson()?.let { json ->
            VaultJson.parseVault(json)?.let { return it }
        }
        return emptyList()
    }

    private fun queryItemsCursor(): List<VaultItem>? = safeQuery(VaultContract.ITEMS_URI) { cursor ->
        // A lone "vault_json" column means the whole vault sits in one cell.
        if (cursor.columnCount == 1 && cursor.getColumnIndex("vault_json") >= 0) return@safeQuery null
        // A cursor with zero rows gives an empty list, not null, so items() returns it without
        // trying VAULT_URI.
        buildList {
            while (cursor.moveToNext()) {
                add(rowToItem(cursor))
            }
        }
    }

    private fun queryWholeVaultJson(): String? = safeQuery(VaultContract.VAULT_URI) { cursor ->
        val col = cursor.getColumnIndex("vault_json")
        if (col >= 0 && cursor.moveToFirst()) cursor.getString(col) else null
    }

    private fun rowToItem(cursor: Cursor): VaultItem {
        val payloadJson = cursor.stringOrNull("payload_json")
        // The payload is wrapped as {"payload":...} so VaultJson.parseItem can parse it. Malformed
        // JSON throws out of safeQuery, which turns the whole ITEMS_URI result into null, so
        // items() falls back to VAULT_URI.
        val payload = payloadJson?.let { VaultJson.parseItem(JSONObject("{\"payload\":$it}")).payload }
            ?: VaultPayload()
        return VaultItem(
            id = cursor.stringOrNull("id").orEmpty(),
            label = cursor.stringOrNull("label").orEmpty(),
            category = VaultCategory.fromWire(cursor.stringOrNull("category")),
            kind = VaultKind.fromWire(cursor.stringOrNull("kind")),
            sensitive = cursor.intOrZero("sensitive") != 0,
            pinned = cursor.intOrZero("pinned") != 0,
            sortOrder = cursor.intOrNull("sort_order"),
            payload = payload,
        )
    }

    override fun sessionToken(): SessionToken? = safeQuery(VaultContract.SESSION_URI) { cursor ->
        if (!cursor.moveToFirst()) return@safeQuery null
        // Without a nonce there is no token, whatever the other columns hold.
        val nonce = cursor.stringOrNull("nonce") ?: return@safeQuery null
        SessionToken(
            issuedAtMillis = cursor.longOrZero("issued_at"),
            ttlMillis = cursor.longOrZero("ttl_millis").takeIf { it > 0 }
                ?: SessionToken.DEFAULT_TTL_MILLIS,
            nonce = nonce,
        )
    }

    override fun materializeFile(item: VaultItem): String? {
        if (item.kind != VaultKind.Image && item.kind != VaultKind.Pdf) return null
        val dir = File(appContext.cacheDir, OUTBOX_DIR).apply { mkdirs() }
        // An existing file with the same name is overwritten.
        val out = File(dir, safeName(item))
        // A null input stream or any I/O error yields null.
        return runCatching {
            resolver.openInputStream(VaultContract.fileUri(item.id))?.use { input ->
                out.outputStream().use { sink -> input.copyTo(sink) }
                out.absolutePath
            }
        }.getOrNull()
    }

    private fun safeName(item: VaultItem): String {
        val base = item.payload.fileName?.takeIf { it.isNotBlank() } ?: item.id
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, e.g. "Q3 report.pdf" gives "Q3_report.pdf". A blank fileName uses the id.
        return base.replace(Regex("[^A-Za-z0-9._-]"), "_")
    }

    // ---- plumbing -----------------------------------------------------------------------

    /** Runs [block] against the queried cursor, or null if the query fails or returns no cursor. */
    private fun <T> safeQuery(uri: Uri, block: (Cursor) -> T?): T? = runCatching {
        // use closes the cursor even when block returns early.
        resolver.query(uri, null, null, null, null)?.use { cursor -> block(cursor) }
    }.getOrNull()

    private fun Cursor.stringOrNull(name: String): String? {
        val i = getColumnIndex(name); return if (i < 0 || isNull(i)) null else getString(i)
    }
    private fun Cursor.intOrZero(name: String): Int {
        val i = getColumnIndex(name); return if (i < 0 || isNull(i)) 0 else getInt(i)
    }
    private fun Cursor.intOrNull(name: String): Int? {
        val i = getColumnIndex(name); return if (i < 0 || isNull(i)) null else getInt(i)
    }
    private fun Cursor.longOrZero(name: String): Long {
        val i = getColumnIndex(name); return if (i < 0 || isNull(i)) 0L else getLong(i)
    }

    companion object {
        /** Cache subdirectory used to stage files handed to a consumer app. */
        const val OUTBOX_DIR = "ime_outbox"
    }
}
