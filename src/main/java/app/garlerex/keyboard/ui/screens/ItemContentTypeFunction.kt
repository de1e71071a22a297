/*
 * Maps a list index to the content type of that item.
 */
package app.garlerex.keyboard.ui.screens

internal class ItemContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }
