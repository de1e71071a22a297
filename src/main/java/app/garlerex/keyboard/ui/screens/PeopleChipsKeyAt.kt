package app.garlerex.keyboard.ui.screens

import kotlin.jvm.internal.Lambda

/** `key` of `items` in [PeopleChips], applied to the item at an index. */
internal class PeopleChipsKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(p1: Int): Any? =
        key(items[p1])
}
