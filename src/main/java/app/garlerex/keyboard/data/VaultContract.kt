package app.garlerex.keyboard.data

import android.net.Uri

/**
 * Authority, URIs, permission and column names of the companion app's vault ContentProvider.
 */
object VaultContract {
    /**
     * Must match the authority the companion app declares for its vault provider.
     */
    const val AUTHORITY = "app.garlerex.companion.vault"
    const val READ_PERMISSION = "app.garlerex.companion.permission.READ_VAULT"

    /**
     * All three URIs are built from AUTHORITY, so changing it moves them together.
     */
    val ITEMS_URI: Uri = Uri.parse("content://$AUTHORITY/items")
    val VAULT_URI: Uri = Uri.parse("content://$AUTHORITY/vault")
    val SESSION_URI: Uri = Uri.parse("content://$AUTHORITY/session")

    /** URI of the stored file belonging to an item. */
    fun fileUri(itemId: String): Uri = Uri.parse("content://$AUTHORITY/file/$itemId")


    // ── Item row columns ──
    const val COL_ID = "id"
    const val COL_LABEL = "label"
    const val COL_CATEGORY = "category"
    const val COL_PINNED = "pinned"
    const val COL_PAYLOAD_JSON = "payload_json"
    const val COL_SENSITIVE = "sensitive"
    const val COL_KIND = "kind"
    const val COL_SORT_ORDER = "sort_order"

    // ── Session token columns ──
    const val COL_VAULT_JSON = "vault_json"
    const val COL_ISSUED_AT = "issued_at"
    const val COL_TTL_MILLIS = "ttl_millis"
    const val COL_NONCE = "nonce"

    // FileProvider authority of the keyboard
    const val KEYBOARD_FILEPROVIDER_AUTHORITY = "app.garlerex.keyboard.files"
}
