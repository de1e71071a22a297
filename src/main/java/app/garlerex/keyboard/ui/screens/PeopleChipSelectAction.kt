package app.garlerex.keyboard.ui.screens

// Click action of a person chip: selects that person.
internal class PeopleChipSelectAction(
    private val onSelect: (String) -> Unit,
    private val name: String,
) : () -> Unit {
    /**
     * Passes the name as listed. Only highlighting compares without case.
     */
    override fun invoke() {
        onSelect(name)
    }
}
