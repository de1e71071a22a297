/*
 * Formats a raw digit string for display by putting a space before each index found in the brand's
 * group boundaries. It also supplies an offset mapping so cursor positions convert between the raw
 * and the spaced text. Raw-to-displayed mapping is delegated to PaymentCard; displayed-to-raw
 * mapping counts the non-space characters.
 */
package app.garlerex.keyboard.ui.screens

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

import app.garlerex.keyboard.domain.PaymentCard

/**
 * Renders a raw card-number digit string with the brand's digit grouping. The bound buffer
 * stays raw digits only (space-free); spaces are added for display only.
 */
private class CardNumberVisualTransformation(private val brand: PaymentCard.Brand) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val boundaries = PaymentCard.groupBoundaries(brand)
        val formatted = StringBuilder()
        for (i in raw.indices) {
            // The space is added before the digit at a boundary index, so boundaries containing 4
            // turn "12345" into "1234 5".
            if (i in boundaries) formatted.append(' ')
            formatted.append(raw[i])
        }
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int =
                PaymentCard.originalToDisplayedOffset(raw, offset, brand)
            override fun transformedToOriginal(offset: Int): Int {
                var count = 0
                // The offset is clamped to the formatted length, so offset 6 in "1234 5" counts
                // five non-space characters and maps to raw offset 5.
                for (i in 0 until offset.coerceAtMost(formatted.length)) if (formatted[i] != ' ') count++
                return count
            }
        }
        return TransformedText(AnnotatedString(formatted.toString()), mapping)
    }
}
