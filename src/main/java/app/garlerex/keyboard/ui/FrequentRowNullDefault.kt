package app.garlerex.keyboard.ui

/**
 * Maps every item to null; as an object, one instance is shared by all uses.
 */
private object FrequentRowNullDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
