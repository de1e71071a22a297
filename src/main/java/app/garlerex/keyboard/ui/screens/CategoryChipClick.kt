package app.garlerex.keyboard.ui.screens

// Click action of a category chip: selects the chip's key.
internal class CategoryChipClick(
    private val onSelect: (String) -> Unit,
    private val name: String,
) : () -> Unit {
    /**
     * Passes the chip's name exactly as listed, without changing its case.
     */
    override fun invoke() {
        onSelect(name)
    }
}
