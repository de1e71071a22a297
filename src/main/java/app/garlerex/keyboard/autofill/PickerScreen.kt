/*
 * Shows the vault's items that carry text as a searchable list and reports the user's choice
 * through its two callbacks. The vault is read once, when the screen first composes. Each
 * keystroke in the search field changes the query state, which recomposes the screen and filters
 * that remembered list again. Tapping a row passes that item to onPick, and Cancel calls onCancel;
 * the screen itself neither inserts nor closes anything.
 */
package app.garlerex.keyboard.autofill

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garlerex.keyboard.R
import app.garlerex.keyboard.data.RealVaultRepository
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.ui.components.ItemRow
import app.garlerex.keyboard.ui.theme.RelayTheme
import app.garlerex.keyboard.ui.theme.geist

/** The vault's items that carry text, narrowed by a search, for the field autofill asked about. */
@Composable
fun PickerScreen(onCancel: () -> Unit, onPick: (VaultItem) -> Unit) {
    val context = LocalContext.current
    val c = RelayTheme.colors
    // The repository is read and filtered only once per composition, so typing never reads it
    // again. Items with null or blank text are dropped because they offer nothing to fill in.
    val items = remember { RealVaultRepository(context).items().filter { !it.payload.text.isNullOrBlank() } }
    var query by remember { mutableStateOf("") }
    // This is recomputed on every recomposition. A blank query shows everything; otherwise the
    // trimmed query must appear in the label, ignoring case, so " visa " matches "My VISA card".
    val shown = items.filter { query.isBlank() || it.label.contains(query.trim(), ignoreCase = true) }
    Column(Modifier.fillMaxSize().background(c.ground).safeDrawingPadding().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.autofill_picker_title), color = c.ink, fontSize = 20.sp, fontFamily = geist, modifier = Modifier.weight(1f))
            TextButton(onClick = onCancel) { Text(stringResource(R.string.cancel), color = c.sub) }
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text(stringResource(R.string.autofill_picker_search_hint)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        )
        LazyColumn(Modifier.fillMaxWidth()) {
            // Item ids serve as lazy-list keys, so they must be unique within the shown list.
            items(shown, key = { it.id }) { item -> ItemRow(item, onClick = { onPick(item) }) }
        }
    }
}
