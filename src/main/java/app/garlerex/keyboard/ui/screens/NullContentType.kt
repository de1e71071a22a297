/*
 * Content-type function that returns null for every item it is given.
 */
package app.garlerex.keyboard.ui.screens

internal object NullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
