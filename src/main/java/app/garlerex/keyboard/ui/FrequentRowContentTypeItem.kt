package app.garlerex.keyboard.ui

import app.garlerex.keyboard.ime.TileUi

private class FrequentRowContentTypeItem(
    private val contentType: (TileUi) -> Any,
    private val items: List<TileUi>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before contentType is called.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
