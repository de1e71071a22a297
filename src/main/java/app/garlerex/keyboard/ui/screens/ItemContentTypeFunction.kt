package app.garlerex.keyboard.ui.screens

/**
 * Like the key lookup, but a null content type is allowed; the index must be within items.
 */
internal class ItemContentTypeFunction(private val contentType: Function1<*, *>, private val items: List<*>) : Function1<Int, Any?> { @Suppress("UNCHECKED_CAST") override fun invoke(index: Int) = (contentType as Function1<Any?, Any?>)(items[index]) }
