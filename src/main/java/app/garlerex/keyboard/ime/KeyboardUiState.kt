package app.garlerex.keyboard.ime

import app.garlerex.keyboard.domain.KeyboardTab

/**
 * The pure slice of keyboard state the view paints.
 */
data class KeyboardUiState(
    val surface: Surface,
    val tabs: List<KeyboardTab> = emptyList(),
    val selectedTab: KeyboardTab? = null,
    /** Tiles for the selected tab, in order. */
    val tiles: List<TileUi> = emptyList(),
    /** Plugin entities for the selected tab, and the chip currently scoping the tiles. */
    val entities: List<String> = emptyList(),
    val selectedEntity: String? = null,
    val frequentTiles: List<TileUi> = emptyList(),
    val searchActive: Boolean = false,
    val searchText: String = "",
    val openFolderId: String? = null,
    /** Whether the open group is showing only its values. */
    val openFolderValuesOnly: Boolean = false,
    /** Whether the per-send cap has been reached. */
    val sendCapHit: Boolean = false,
    /** Whether frequency examples are showing. */
    val examplesShown: Boolean = false,
    /** The frequency order backing the examples view. */
    val sessionIds: List<String> = emptyList(),
    /** Whether to show an "other keyboard" switch key. */
    val canSwitchKeyboard: Boolean = true,
    /** Whether an availability reply just landed and Gift should be pre-selected. */
    val showGiftSuggestions: Boolean = false,
) {
    /**
     * Surface is the only field without a default, so every state must name one.
     */
    enum class Surface { Vault, PasswordField, Locked, Empty }
}
