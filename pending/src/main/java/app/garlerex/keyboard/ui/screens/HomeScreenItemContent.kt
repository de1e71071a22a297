package app.garlerex.keyboard.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.ui.components.ItemRow
import app.garlerex.keyboard.ui.components.SoftCard

/**
 * Content for one lazy-list row. The list's item count must not exceed items.size, or items[index]
 * throws.
 */
private class HomeScreenItemContent(
    private val items: List<VaultItem>,
    private val onOpenItem: (VaultItem) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        SoftCard(padding = PaddingValues(horizontal = 16.dp)) {
            // Tapping the row's copy action opens the item instead.
            ItemRow(item = item, onCopy = { onOpenItem(item) })
        }
    }
}
