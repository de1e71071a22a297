/*
 * Renders the category chip at a list index and marks it selected when its name matches the
 * selection.
 */
package app.garlerex.keyboard.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** `items(..) { name -> Chip(..) }` in [CategoryChips]. */
@Composable
internal fun CategoryChipsItem(
    items: List<String>,
    selected: String?,
    onSelect: (String) -> Unit,
    index: Int,
) {
    val name = items[index]
    // The match ignores case, so a selection of "Food" highlights the chip "food". A null
    // selection highlights no chip.
    val isSelected = selected != null && selected.equals(name, ignoreCase = true)
    Chip(name = name, selected = isSelected, onClick = remember(onSelect, name) { CategoryChipClick(onSelect, name) })
}
