package app.garlerex.keyboard.ui

import app.garlerex.keyboard.ime.TileUi
import app.garlerex.keyboard.ui.keyboard.KeyboardFeedback

private class FrequentRowTileTap(
    private val tile: TileUi,
    private val feedback: KeyboardFeedback,
    private val onTileTapped: (TileUi) -> Unit,
) : () -> Unit {
    /**
     * Haptic runs before onTileTapped, so it has already fired even if the callback throws.
     */
    override fun invoke() {
        tileHaptic(tile, feedback)
        onTileTapped(tile)
    }
}
