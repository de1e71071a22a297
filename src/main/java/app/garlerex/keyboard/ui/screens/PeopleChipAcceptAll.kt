package app.garlerex.keyboard.ui.screens

import androidx.compose.ui.draganddrop.DragAndDropEvent

// Accepts every drag-and-drop session on a person chip.
internal object PeopleChipAcceptAll : (DragAndDropEvent) -> Boolean {
    /**
     * Always true, so only onDrop filters the payload.
     */
    override fun invoke(it: DragAndDropEvent): Boolean = true
}
