package app.garlerex.keyboard.ui.screens

/**
 * The key must be non-null and accept the item's type; an unchecked cast fails only at call time.
 */
internal class ItemKeyFunction(private val key: Function1<*, *>, private val items: List<*>) : Function1<Int, Any> { @Suppress("UNCHECKED_CAST") override fun invoke(index: Int) = (key as Function1<Any?, Any>)(items[index]) }
