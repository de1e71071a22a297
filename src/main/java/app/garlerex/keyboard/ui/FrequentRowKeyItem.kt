package app.garlerex.keyboard.ui

import app.garlerex.keyboard.ime.TileUi

private class FrequentRowKeyItem(
    private val key: (TileUi) -> Any,
    private val items: List<TileUi>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of falling back to a key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
