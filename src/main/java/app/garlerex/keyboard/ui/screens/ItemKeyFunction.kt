package app.garlerex.keyboard.ui.screens

/**
 * The key must be non-null; the index must be within items.
 */
internal class ItemKeyFunction(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any { override fun invoke(index: Int) = key(items[index]) }
