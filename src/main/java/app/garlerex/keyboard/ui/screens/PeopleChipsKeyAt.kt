package app.garlerex.keyboard.ui.screens

/** `key` of `items` in [PeopleChips], applied to the item at an index. */
internal class PeopleChipsKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
