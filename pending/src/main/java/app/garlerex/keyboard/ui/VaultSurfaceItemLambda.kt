package app.garlerex.keyboard.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.garlerex.keyboard.ime.TileUi
import app.garlerex.keyboard.ui.keyboard.KeyboardFeedback

internal class VaultSurfaceItemLambda(
    private val items: List<Any?>,
    private val strings: KeyboardStrings,
    private val feedback: KeyboardFeedback,
    private val onTileTapped: (TileUi) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyGridItemScope, i: Int) {
        // Every entry in items must be a TileUi. Any other value, including null, throws
        // ClassCastException when its cell is composed.
        val ui = items[i] as TileUi
        // Tap callback is kept across recompositions until the handler or the tile changes.
        val function = remember(onTileTapped, ui) { { onTileTapped(ui) } }
        Tile(ui, strings, feedback, function)
    }
}
