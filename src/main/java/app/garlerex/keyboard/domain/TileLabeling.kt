package app.garlerex.keyboard.domain

import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind

/**
 * Pure tile content for the keyboard panel: the label is always the item's own
 * label, and non-textual items carry a badge describing what the tap does.
 */
object TileLabeling {
    /** The text shown on a tile: always the item's own label. */
    fun tileText(item: VaultItem): String = item.label

    /**
     * Textual items never get a badge. For other items, only Clipboard and ShareViaCompanion
     * produce one; CommitContent, Blocked and any other mode give None.
     */
    fun badge(item: VaultItem, mode: InsertMode): TileBadge = when {
        VaultKind.isTextual(item.kind) -> TileBadge.None
        mode == InsertMode.CommitContent -> TileBadge.None
        mode == InsertMode.Clipboard -> TileBadge.CopiesToClipboard
        mode == InsertMode.ShareViaCompanion -> TileBadge.ShareViaApp
        mode == InsertMode.Blocked -> TileBadge.None
        else -> TileBadge.None
    }

    /** Whether the item is marked sensitive. */
    fun isSensitive(item: VaultItem): Boolean = item.sensitive
}
