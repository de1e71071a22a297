package app.garlerex.keyboard.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.toAndroidDragEvent

// Drop target of a person chip: tracks hover state and hands a dropped item
// (carried as the drag's local state) to onDropItem together with the chip's name.
internal class PeopleChipDropTarget(
    private val dragOver: MutableState<Boolean>,
    private val onDropItem: (String, String) -> Unit,
    private val name: String,
) : DragAndDropTarget {
    override fun onEntered(event: DragAndDropEvent) {
        dragOver.value = true
    }

    override fun onExited(event: DragAndDropEvent) {
        dragOver.value = false
    }

    override fun onDrop(event: DragAndDropEvent): Boolean {
        // Cleared before the type check, so the hover ring also disappears for refused drops.
        dragOver.value = false
        // Local state that is null or not a String is refused, and the drop reports it was not
        // consumed.
        val item = event.toAndroidDragEvent().localState as? String ?: return false
        onDropItem(item, name)
        return true
    }
}
