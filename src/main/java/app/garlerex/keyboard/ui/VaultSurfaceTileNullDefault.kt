package app.garlerex.keyboard.ui

private object VaultSurfaceTileNullDefault : (Any?) -> Nothing? {
    /**
     * Maps every item to null; as an object, one instance is shared by all uses.
     */
    override fun invoke(item: Any?): Nothing? = null
}
