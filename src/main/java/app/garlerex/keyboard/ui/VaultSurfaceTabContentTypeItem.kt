package app.garlerex.keyboard.ui

import app.garlerex.keyboard.domain.KeyboardTab

private class VaultSurfaceTabContentTypeItem(
    private val contentType: (KeyboardTab) -> Any,
    private val items: List<KeyboardTab>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before contentType is called.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
