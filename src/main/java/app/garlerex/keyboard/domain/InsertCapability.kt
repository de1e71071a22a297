package app.garlerex.keyboard.domain

import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind

/**
 * Pure decision of HOW to deliver a vault item into the current host field: feed
 * it an item and a field snapshot, get the [InsertMode].
 *
 * Rich delivery is only claimed when the field's accepted MIME types actually match
 * the item — otherwise rich items fall back to [InsertMode.Clipboard] (paste) or
 * [InsertMode.ShareViaCompanion]; read-only and password fields are [InsertMode.Blocked].
 */
object InsertCapability {
    fun resolve(item: VaultItem, field: FieldContext): InsertMode {
        // Both blocking checks run before the kind is inspected. Text can never go into a
        // read-only or password field.
        if (!field.editable) return InsertMode.Blocked
        if (PasswordFieldPolicy.isPasswordField(field)) return InsertMode.Blocked
        return when (item.kind) {
            VaultKind.Text, VaultKind.Location -> InsertMode.CommitText
            VaultKind.Image -> resolveRich(item.payload.mime ?: "image/*", field, clipboardFallback = true)
            // PDFs have no clipboard route. Without a matching field type they always go to
            // ShareViaCompanion.
            VaultKind.Pdf -> resolveRich(item.payload.mime ?: "application/pdf", field, clipboardFallback = false)
        }
    }

    private fun resolveRich(itemMime: String, field: FieldContext, clipboardFallback: Boolean): InsertMode =
        when {
            // An empty accepted list never matches.
            field.acceptedMimeTypes.any { MimeMatcher.matches(it, itemMime) } -> InsertMode.CommitContent
            clipboardFallback -> InsertMode.Clipboard
            else -> InsertMode.ShareViaCompanion
        }
}
