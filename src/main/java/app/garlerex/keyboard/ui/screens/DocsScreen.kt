/*
 * Shows the vault's document entries: items of kind Pdf or Image are kept in their given order and
 * listed as cards, each passing a tap to onPreview with that item. When no item matches, a single
 * explanatory card takes the list's place under the same heading and subtitle.
 */
package app.garlerex.keyboard.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.ui.components.ItemRow
import app.garlerex.keyboard.ui.components.SoftCard
import app.garlerex.keyboard.ui.theme.RelayTheme
import app.garlerex.keyboard.ui.theme.geist

@Composable
fun DocsScreen(items: List<VaultItem>, onPreview: (VaultItem) -> Unit, modifier: Modifier = Modifier) {
    val colors = RelayTheme.colors
    // Recomputed on every recomposition, and every other kind is left out of this screen.
    val docs = items.filter { it.kind == VaultKind.Pdf || it.kind == VaultKind.Image }
    Column(modifier.fillMaxSize().padding(20.dp)) {
        Text("Documents", color = colors.ink, fontSize = 30.sp, fontWeight = FontWeight.Medium, fontFamily = geist, modifier = Modifier.padding(bottom = 4.dp))
        Text("Passport, licence and PDF scans, also reachable from any app's Attach button under \"Relay\".", color = colors.sub, fontSize = 13.sp, modifier = Modifier.padding(bottom = 16.dp))
        // An empty filter result, which includes an empty items list, shows the hint card rather
        // than an empty list.
        if (docs.isEmpty()) {
            SoftCard(Modifier.fillMaxWidth()) {
                Text("No documents yet", color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text("Scan a passport or licence from Home, or import a vault, and your documents appear here.",
                    color = colors.sub, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying by id lets row state follow its item when the list changes; ids must be
                // unique among docs, because a repeated key makes the lazy list fail.
                items(docs, key = { it.id }) { item ->
                    SoftCard(padding = PaddingValues(horizontal = 16.dp)) {
                        // Each row's lambda captures its own item, so a tap reports exactly that
                        // entry.
                        ItemRow(item, onClick = { onPreview(item) })
                    }
                }
            }
        }
    }
}
