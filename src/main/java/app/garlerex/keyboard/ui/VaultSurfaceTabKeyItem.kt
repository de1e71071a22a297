package app.garlerex.keyboard.ui

import app.garlerex.keyboard.domain.KeyboardTab

private class VaultSurfaceTabKeyItem(
    private val key: (KeyboardTab) -> Any,
    private val items: List<KeyboardTab>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of falling back to a key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
