package app.garlerex.keyboard.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garlerex.keyboard.domain.InsertMode
import app.garlerex.keyboard.domain.TileLabeling
import app.garlerex.keyboard.ime.TileUi
import app.garlerex.keyboard.ui.keyboard.KeyboardFeedback

private class FrequentRowItem(
    private val items: List<TileUi>,
    private val pal: KbPalette,
    private val feedback: KeyboardFeedback,
    private val onTileTapped: (TileUi) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val ui = items[index]
        // Blocked tiles stay in the row but are dimmed to 0.4 alpha and their clicks are disabled.
        val enabled = ui.mode != InsertMode.Blocked
        // Sensitive items get a lock prefix; every other label is the plain tile text.
        val label = (if (TileLabeling.isSensitive(ui.item)) "🔒 " else "") + TileLabeling.tileText(ui.item)
        // Keyed on the tile, feedback and callback, so the click handler is rebuilt only when one
        // of them changes.
        val onClick = remember(ui, feedback, onTileTapped) {
            FrequentRowTileTap(tile = ui, feedback = feedback, onTileTapped = onTileTapped)
        }
        Text(
            text = label,
            color = pal.text,
            fontSize = 13.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(pal.tile.copy(alpha = if (enabled) 1f else 0.4f))
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 8.dp),
        )
    }
}
