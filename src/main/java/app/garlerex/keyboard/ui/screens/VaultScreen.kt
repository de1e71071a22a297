/*
 * Builds the Vault tab: it loads items from the vault store, narrows them to the chosen section
 * and optionally one person, and lists the result under chips for both filters. A remembered
 * counter is the reload signal: the item list is re-read only when it changes, so deletes, moves,
 * assigns, person removals and editor closes all bump it. Bulk-delete selection is a map from item
 * id to flag that is cleared after changes. The move and assign helpers load the store themselves
 * rather than trusting the screen's list.
 */
package app.garlerex.keyboard.ui.screens

import android.content.ClipData
import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.draganddrop.dragAndDropSource
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garlerex.keyboard.data.VaultAppStore
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.ui.Haptics
import app.garlerex.keyboard.ui.ItemEditor
import app.garlerex.keyboard.ui.components.ItemRow
import app.garlerex.keyboard.ui.rememberHaptics
import app.garlerex.keyboard.ui.theme.RelayTheme
import app.garlerex.keyboard.ui.theme.geist

/**
 * The Vault tab: section chips over that section's items, person chips that narrow them to one
 * person (drop a row on a chip to assign it), and the rows with their edit, move and assign actions.
 */
@Composable
fun VaultScreen() {
    val ctx = LocalContext.current
    val c = RelayTheme.colors
    val haptics = rememberHaptics()
    val refresh = remember { mutableIntStateOf(0) }
    // Keyed on the counter, so a change to the vault shows only after refresh.intValue is bumped.
    val items = remember(refresh.intValue) { VaultAppStore.load(ctx) }
    val sections = VaultAppStore.sectionKeys(ctx, items)
    var chosen by remember { mutableStateOf<String?>(null) }
    // The chosen section is kept while the store still lists it, matched ignoring case. Otherwise
    // the first section is used, or "" when there are none. With Home and Work, a chosen Work
    // stays, and a chosen section no longer listed falls back to Home.
    val section = chosen?.takeIf { s -> sections.any { it.equals(s, true) } } ?: sections.firstOrNull() ?: ""
    val people = VaultAppStore.people(ctx, items)
    var person by remember { mutableStateOf<String?>(null) }
    // With no person chosen, every item in the section shows; otherwise only items whose person
    // matches, ignoring case.
    val shown = VaultAppStore.itemsIn(ctx, section, items)
        .filter { person == null || VaultAppStore.personOf(it).equals(person, ignoreCase = true) }
    val selecting = remember { mutableStateOf(false) }
    // Maps item id to a checked flag; deletion acts only on entries set to true.
    val selection = remember { mutableStateMapOf<String, Boolean>() }
    val editing = remember { mutableStateOf<VaultItem?>(null) }
    val onChanged = { selection.clear() }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Vault", color = c.ink, fontSize = 28.sp, fontFamily = geist, modifier = Modifier.weight(1f))
            // Appears only in select mode with a checked item; it deletes each checked id, then
            // clears the selection and bumps the counter.
            if (selecting.value && selection.values.any { it }) {
                TextButton(onClick = {
                    selection.filterValues { it }.keys.forEach { VaultAppStore.delete(ctx, it) }
                    haptics.warning()
                    selection.clear()
                    refresh.intValue++
                }) { Text("Delete", color = c.ink) }
            }
            // Entering or leaving select mode always starts from an empty selection.
            TextButton(onClick = { selecting.value = !selecting.value; selection.clear() }) {
                Text(if (selecting.value) "Done" else "Select", color = c.accent)
            }
        }
        LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                count = sections.size,
                key = CategoryChipsKeyAt({ it }, sections),
                contentType = CategoryChipsContentTypeAt(CategoryChipsDefaultContentType, sections),
                itemContent = { CategoryChipsItem(sections, section, { chosen = it; haptics.selection() }, it) },
            )
        }
        // The person row is left out entirely when nobody is stored.
        if (people.isNotEmpty()) {
            LazyRow(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Removing a person clears the filter only when it is that exact name, then
                // reloads. Tapping the chip already chosen (ignoring case) clears the filter, and
                // tapping any other chip sets it. A drop assigns the dropped item id to that
                // person.
                items(
                    count = people.size,
                    key = PeopleChipsKeyAt({ "person:$it" }, people),
                    contentType = PeopleChipsContentTypeAt(PeopleChipsDefaultContentType, people),
                    itemContent = {
                        PeopleChipsItem(
                            people,
                            { name -> VaultAppStore.removePerson(ctx, name); if (person == name) person = null; refresh.intValue++ },
                            { name -> person = if (person.equals(name, true)) null else name },
                            c,
                            { id, name -> assignItemToPerson(haptics, ctx, onChanged, refresh, id, name) },
                            person,
                            it,
                        )
                    },
                )
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(vertical = 8.dp)) {
            // The key lambda takes each item's id, so row state follows its item across reloads
            // and filter changes.
            items(
                count = shown.size,
                key = VaultScreenItemKey({ (it as VaultItem).id }, shown),
                contentType = VaultScreenItemContentType(VaultScreenItemDefaultContentType, shown),
                itemContent = {
                    VaultScreenItemContent(shown, selection, sections, section, people, haptics, ctx, onChanged, selecting, c, editing, refresh, it)
                },
            )
        }
    }
    // Closing the editor clears editing and bumps the counter so the edits are re-read.
    editing.value?.let { item -> ItemEditor(item) { editing.value = null; refresh.intValue++ } }
}

/** A section or person chip; filled while selected. Without [onClick] the chip's parent takes the taps. */
@Composable
internal fun Chip(name: String, selected: Boolean, onClick: (() -> Unit)?) {
    // Background comes before clickable and padding, so both the pill color and the tap target
    // cover the padded area.
    val c = RelayTheme.colors
    Text(
        name,
        color = if (selected) c.pillText else c.ink,
        fontSize = 14.sp,
        modifier = Modifier
            .background(if (selected) c.pill else c.card, CircleShape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/**
 * A vault row: tap to edit, the menu moves it to another section or assigns it to a person, and a
 * long press drags it onto a person chip.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MovableRow(
    item: VaultItem,
    sections: List<String>,
    section: String,
    people: List<String>,
    haptics: Haptics,
    onEdit: () -> Unit,
    onMove: (String) -> Unit,
    onAssign: (String?) -> Unit,
) {
    // The icon button toggles this; each action closes it before running.
    var menu by remember { mutableStateOf(false) }
    ItemRow(
        item = item,
        modifier = Modifier.dragAndDropSource {
            // A drag starts only on a long press: an impact haptic, then the item id handed over
            // as plain text labelled "item" and as local state.
            detectTapGestures(onLongPress = {
                haptics.impact()
                startTransfer(DragAndDropTransferData(ClipData.newPlainText("item", item.id), localState = item.id))
            })
        },
        onClick = onEdit,
        trailing = {
            IconButton(onClick = { menu = !menu }) { Icon(Icons.Filled.MoreVert, contentDescription = "Move or assign ${item.label}") }
        },
    )
    // The actions open under the row rather than in a popup, so the list stays in one window.
    if (menu) {
        Column {
            // Every section except the current one, compared ignoring case.
            sections.filterNot { it.equals(section, true) }.forEach { s ->
                TextButton(onClick = { menu = false; onMove(s) }) { Text("Move to $s") }
            }
            people.forEach { p ->
                TextButton(onClick = { menu = false; onAssign(p) }) { Text("Assign to $p") }
            }
            if (VaultAppStore.personOf(item) != null) {
                TextButton(onClick = { menu = false; onAssign(null) }) { Text("Unassign") }
            }
        }
    }
}

/** Moves an item to [target]; a move to the section it already has changes nothing. */
internal fun moveItemToSection(haptics: Haptics, ctx: Context, onChanged: () -> Unit, refresh: MutableIntState, id: String, target: String) {
    // The item is found in a fresh store load; an unknown id ends the call with no change.
    val item = VaultAppStore.load(ctx).firstOrNull { it.id == id } ?: return
    // Moving to the section the item already has, ignoring case, returns before any haptic, reload
    // or selection clear.
    if (VaultAppStore.sectionOf(ctx, item).equals(target, ignoreCase = true)) return
    VaultAppStore.move(ctx, id, target)
    haptics.success()
    refresh.intValue++
    onChanged()
}

/** Assigns an item to [person], or back to the user with null. */
internal fun assignItemToPerson(haptics: Haptics, ctx: Context, onChanged: () -> Unit, refresh: MutableIntState, id: String, person: String?) {
    // Unlike the move, nothing checks for the same value: reassigning the current person still
    // writes, plays a haptic and reloads.
    VaultAppStore.assignPerson(ctx, id, person)
    haptics.selection()
    refresh.intValue++
    onChanged()
}
