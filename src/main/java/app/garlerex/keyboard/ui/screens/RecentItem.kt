package app.garlerex.keyboard.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.ui.components.ItemRow
import app.garlerex.keyboard.ui.components.SoftCard

/** One recent item on Home: its row in a card; tapping it opens the item. */
@Composable
internal fun RecentItem(item: VaultItem, onOpenItem: (VaultItem) -> Unit) {
    SoftCard(padding = PaddingValues(horizontal = 16.dp)) {
        ItemRow(item = item, onClick = { onOpenItem(item) })
    }
}
