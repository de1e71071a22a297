/*
 * Renders one vault entry in a padded card and switches on `selecting` between a selection row and
 * a `MovableRow`. In selection mode, a tap flips the item's entry in the shared `selection` map,
 * and the trailing icon and tint follow that entry. Otherwise, edit requests pass through
 * `SensitiveGate` before setting `editing`. Move and assign requests go to `moveItemToSection` and
 * `assignItemToPerson` together with `refresh` and `onChanged`. Each callback is remembered, so
 * recompositions reuse it while its keys stay the same.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.ui.Haptics
import app.garlerex.keyboard.ui.components.ItemRow
import app.garlerex.keyboard.ui.components.SensitiveGate
import app.garlerex.keyboard.ui.components.SoftCard
import app.garlerex.keyboard.ui.theme.RelayColors

@Composable
internal fun VaultScreenItemContent(
    items: List<VaultItem>,
    selection: SnapshotStateMap<String, Boolean>,
    sections: List<String>,
    section: String,
    people: List<String>,
    haptics: Haptics,
    ctx: Context,
    onChanged: () -> Unit,
    selecting: MutableState<Boolean>,
    c: RelayColors,
    editing: MutableState<VaultItem?>,
    refresh: MutableIntState,
    index: Int,
) {
    // `index` must be valid for `items`, or this lookup throws.
    val it = items[index]
    SoftCard(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp),
        padding = PaddingValues(horizontal = 16.dp),
    ) {
        if (selecting.value) {
            // An id with no map entry counts as unselected, because null is not equal to true.
            val on = selection[it.id] == true
            // Keying on `on` rebuilds the lambda after each toggle, so it always writes the
            // negation of the state currently shown.
            ItemRow(item = it, onClick = remember(it, on) {
                {
                    // The write to the snapshot map recomposes this row, which reads `on` again
                    // and swaps the icon.
                    selection[it.id] = !on
                }
            }, trailing = {
                Icon(
                    if (on) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                    null,
                    Modifier.size(22.dp),
                    if (on) c.accent else c.sub
                )
            })
        } else {
            val onEdit = remember(ctx, it) {
                {
                    // `editing` is set only inside the block given to the gate, so whether the
                    // editor opens depends on `SensitiveGate.require`.
                    SensitiveGate.require(ctx, it.sensitive) {
                        editing.value = it
                    }
                }
            }
            // The lambda passes only the item's id and the chosen section name, so the helper
            // works by id rather than on this `VaultItem` object.
            val onMove = remember(
                haptics,
                ctx,
                onChanged,
                it
            ) {
                { target: String ->
                    moveItemToSection(
                        haptics,
                        ctx,
                        onChanged,
                        refresh,
                        it.id,
                        target
                    )
                }
            }
            // A null `person` is passed unchanged to `assignItemToPerson`.
            val onAssign = remember(
                haptics,
                ctx,
                onChanged,
                it
            ) {
                { person: String? ->
                    assignItemToPerson(
                        haptics,
                        ctx,
                        onChanged,
                        refresh,
                        it.id,
                        person
                    )
                }
            }
            MovableRow(
                it,
                sections,
                section,
                people,
                haptics,
                onEdit,
                onMove,
                onAssign
            )
        }
    }
}
