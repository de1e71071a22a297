package app.garlerex.keyboard.ime

import app.garlerex.keyboard.domain.InsertMode
import app.garlerex.keyboard.model.VaultItem

/**
 * Display state for one keyboard tile: the vault item, its insert mode and its display flags.
 */
data class TileUi(
    val item: VaultItem,
    val mode: InsertMode,
    /** Synthetic group-folder header. */
    val isGroupHeader: Boolean = false,
    /** Siblings in the group (0 when not a group). */
    val groupSize: Int = 0,
    /** Tagged as a placeholder/example. */
    val isExample: Boolean = false,
    /** A sensitive tile while the keyboard is app-lock-gated. */
    val sensitiveLocked: Boolean = false,
)
