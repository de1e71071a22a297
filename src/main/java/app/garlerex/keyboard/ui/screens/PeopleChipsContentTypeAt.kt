/*
 * Turns a list index into the content type of the item at that index.
 */
package app.garlerex.keyboard.ui.screens

/** `contentType = { contentType(items[i]) },` in [PeopleChips]. */
internal class PeopleChipsContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
