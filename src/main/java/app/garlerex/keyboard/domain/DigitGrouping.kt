/*
 * All whitespace is dropped first, so "1234 56789" becomes "1234 5678 9".
 */
package app.garlerex.keyboard.domain

/** Long digit strings (card numbers, account numbers) in groups of four, easier to read aloud or type. */
object DigitGrouping {
    fun group(text: String): String = text.filterNot { it.isWhitespace() }.chunked(4).joinToString(" ")
}
