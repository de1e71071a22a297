package app.garlerex.keyboard.ui.screens

import kotlin.jvm.internal.Lambda

/** Default `contentType = { null }` of `items` in [PeopleChips]. */
internal object PeopleChipsDefaultKey : Lambda<Any?>(1), (Any?) -> Any? {
    /**
     * Ignores its argument, so every item maps to null.
     */
    override fun invoke(p1: Any?): Any? = null
}
