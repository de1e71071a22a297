package app.garlerex.keyboard.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import kotlin.jvm.internal.Lambda

/** `items(..) { name -> Chip(..) }` in [CategoryChips]. */
internal class CategoryChipsItem(
    private val items: List<String>,
    private val selected: String?,
    private val onSelect: (String) -> Unit,
) : Lambda<Unit>(4), (LazyItemScope, Int, Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
        p3: Composer,
        p4: Int,
    ) {
        val name = items[p2]
        // Matching ignores case, so selected "work" highlights the chip "Work". A null selection
        // highlights nothing.
        val isSelected = selected != null && selected.equals(name, ignoreCase = true)
        // Keyed on onSelect and name, so a reused slot never fires with an old name.
        Chip(name = name, selected = isSelected, onClick = remember(onSelect, name) { CategoryChipClick(onSelect, name) })
    }
}
