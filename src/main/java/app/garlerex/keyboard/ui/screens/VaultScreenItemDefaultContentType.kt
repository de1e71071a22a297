/*
 * Content-type function that returns null for every item, whatever its value.
 */
package app.garlerex.keyboard.ui.screens

object VaultScreenItemDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
