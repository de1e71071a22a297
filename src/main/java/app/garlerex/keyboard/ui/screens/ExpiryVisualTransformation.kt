/*
 * Changes only how an expiry field is drawn, never its stored value, and the paired mapping keeps
 * the caret aligned with the digits.
 */
package app.garlerex.keyboard.ui.screens

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Shows raw expiry digits with a "/" after the first two, mapping offsets for the caret. */
internal object ExpiryVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val src = text.text
        // "1226" is drawn as "12/26", while input of two or fewer digits is drawn unchanged, so no
        // slash ever trails.
        val out = if (src.length <= 2) src else src.take(2) + "/" + src.drop(2)
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int =
                if (offset <= 2) offset else offset + 1
            // Transformed offset 3, just after the slash, maps back to 2, and the cap keeps the
            // result within the source length.
            override fun transformedToOriginal(offset: Int): Int =
                if (offset <= 2) offset else (offset - 1).coerceAtMost(src.length)
        }
        return TransformedText(AnnotatedString(out), mapping)
    }
}
