/*
 * Renders the person chip at a list index and handles three inputs. A click selects the person, a
 * long click removes them, and a drop passes the dragged string and the chip's name to onDropItem.
 * PeopleChipDropTarget sets a per-chip hover flag when a drag enters and clears it on exit or
 * drop. While the flag is set, the chip shows an accent ring and is highlighted.
 */
package app.garlerex.keyboard.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garlerex.keyboard.ui.theme.RelayColors

/** `items(..) { name -> Box(..) { Chip(..) } }` in [PeopleChips]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PeopleChipsItem(
    items: List<String>,
    onRemove: (String) -> Unit,
    onSelect: (String) -> Unit,
    colors: RelayColors,
    onDropItem: (String, String) -> Unit,
    selected: String?,
    index: Int,
) {
    // index must be a valid index into items.
    val name = items[index]
    // Per-chip drag-hover state.
    val dragOver = remember { mutableStateOf(false) }
    // One drop target per chip name, kept across recompositions.
    val target = remember(name) { PeopleChipDropTarget(dragOver, onDropItem, name) }
    // The Box handles the clicks and drops, and the inner Chip gets no onClick of its own.
    Box(
        modifier = Modifier
            .combinedClickable(
                onLongClick = remember(onRemove, name) { PeopleChipRemoveAction(onRemove, name) },
                onClick = remember(onSelect, name) { PeopleChipSelectAction(onSelect, name) },
            )
            .dragAndDropTarget(
                shouldStartDragAndDrop = remember { PeopleChipAcceptAll },
                target = target,
            )
            // Drag-hover ring.
            .then(
                if (dragOver.value) Modifier.border(
                    2.dp,
                    colors.accent,
                    CircleShape,
                ) else Modifier,
            ),
    ) {
        // The chip is highlighted when its name matches the selection, ignoring case. It is also
        // highlighted while a drag hovers over it, even if another person is selected.
        Chip(
            name = name,
            selected = (selected != null && selected.equals(name, ignoreCase = true)) ||
                dragOver.value,
            onClick = null,
        )
    }
}
