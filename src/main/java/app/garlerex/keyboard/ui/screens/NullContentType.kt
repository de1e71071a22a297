package app.garlerex.keyboard.ui.screens

/**
 * Every item gets null as its content type, so all items count as one type.
 */
internal object NullContentType : Function1<Any?, Nothing?> { override fun invoke(p1: Any?): Nothing? = null }
