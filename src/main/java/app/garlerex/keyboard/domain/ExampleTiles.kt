/*
 * Turns the fixed example catalog into ordinary VaultItem values. Each ExampleItem gets its
 * category and kind mapped one-to-one onto the vault enums and a payload built for its kind.
 * asVaultItems() rebuilds the whole list from ExamplesCatalog.canonItems() on every call and keeps
 * no state.
 */
package app.garlerex.keyboard.domain

import app.garlerex.keyboard.model.VaultCategory
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.model.VaultPayload

/**
 * `asVaultItems()` adapts [ExamplesCatalog.canonItems] into real [VaultItem]s, so the
 * example tiles are handled like any other vault item.
 */
object ExampleTiles {
    /** Id prefix marking a tile as a seeded example. */
    private const val ID_PREFIX = "example-"

    /**
     * Keeps the catalog's order, so tiles come out in canonItems() declaration order.
     */
    fun asVaultItems(): List<VaultItem> = ExamplesCatalog.canonItems().map { it.toVaultItem() }

    /** True when [id] is a seeded example. */
    @Suppress("unused")
    fun isExampleId(id: String): Boolean = id.startsWith(ID_PREFIX)

    /**
     * The id is copied as-is and also names the attachment, so a rich example's file name follows
     * from its id.
     */
    private fun ExampleItem.toVaultItem(): VaultItem = VaultItem(
        id = id,
        label = label,
        category = category.toVaultCategory(),
        kind = kind.toVaultKind(),
        sensitive = sensitive,
        payload = when (kind) {
            ExampleKind.Text -> VaultPayload(text = text)
            // Only mapsUrl goes into a Location payload; the item's text is not copied.
            ExampleKind.Location -> VaultPayload(mapsUrl = mapsUrl)
            // The payload names a file but holds no bytes; "example-passport" becomes mime
            // "image/jpeg" with fileName "example-passport.jpg".
            ExampleKind.Image -> VaultPayload(mime = "image/jpeg", fileName = "$id.jpg")
            ExampleKind.Pdf -> VaultPayload(mime = "application/pdf", fileName = "$id.pdf")
        },
    )

    /**
     * The example category names differ from the vault ones, e.g. Banking maps to Financial and
     * MyDetails to Contact.
     */
    private fun ExampleCategory.toVaultCategory(): VaultCategory = when (this) {
        ExampleCategory.MyDetails -> VaultCategory.Contact
        ExampleCategory.Addresses -> VaultCategory.Address
        ExampleCategory.Ids -> VaultCategory.Identity
        ExampleCategory.Banking -> VaultCategory.Financial
        ExampleCategory.Docs -> VaultCategory.Documents
    }

    private fun ExampleKind.toVaultKind(): VaultKind = when (this) {
        ExampleKind.Text -> VaultKind.Text
        ExampleKind.Location -> VaultKind.Location
        ExampleKind.Image -> VaultKind.Image
        ExampleKind.Pdf -> VaultKind.Pdf
    }
}
