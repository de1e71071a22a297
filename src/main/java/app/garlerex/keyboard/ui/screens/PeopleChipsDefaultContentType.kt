package app.garlerex.keyboard.ui.screens

/** Default `contentType = { null }` of `items` in [PeopleChips]. */
internal object PeopleChipsDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item maps to null.
     */
    override fun invoke(item: Any?): Any? = null
}
