/*
 * A key function that returns null for any item, ignoring its argument.
 */
package app.garlerex.keyboard.ui.screens

private object HomeScreenNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
