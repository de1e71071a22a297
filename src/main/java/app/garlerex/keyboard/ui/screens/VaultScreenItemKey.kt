/*
 * Maps a list index to the key computed for the item there.
 */
package app.garlerex.keyboard.ui.screens

class VaultScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
