package app.garlerex.keyboard.ui

import app.garlerex.keyboard.ime.TileUi

private class VaultSurfaceTileTap(
    private val onTileTapped: (TileUi) -> Unit,
    private val tile: TileUi,
) : () -> Unit {
    /**
     * Forwards the tap without any haptic, unlike taps on frequent-row tiles.
     */
    override fun invoke() {
        onTileTapped(tile)
    }
}
