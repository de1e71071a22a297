/*
 * Adapts an item-based content-type function to the index-based form a lazy grid calls, looking
 * each item up by its index.
 */
package app.garlerex.keyboard.ui

internal class VaultSurfaceTileContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // The content type comes from the item itself, not from its index.
        return contentType(items[index])
    }
}
