package app.garlerex.keyboard.ui.screens

// Long-click action of a person chip: removes that person.
internal class PeopleChipRemoveAction(
    private val onRemove: (String) -> Unit,
    private val name: String,
) : () -> Unit {
    /**
     * Removes by the chip's displayed name, not by its position.
     */
    override fun invoke() {
        onRemove(name)
    }
}
