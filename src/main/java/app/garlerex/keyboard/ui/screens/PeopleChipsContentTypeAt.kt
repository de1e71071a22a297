package app.garlerex.keyboard.ui.screens

import kotlin.jvm.internal.Lambda

/** `contentType = { contentType(items[i]) },` in [PeopleChips]. */
internal class PeopleChipsContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Reads items when called, so the index must be valid for that list.
     */
    override fun invoke(p1: Int): Any? =
        contentType(items[p1])
}
