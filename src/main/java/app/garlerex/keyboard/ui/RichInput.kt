/*
 * Lets an EditText accept content that a keyboard commits. The input connection advertises image
 * and document MIME types, and a wrapper receives each commit. It takes read permission when
 * granted, then passes the URI, MIME type and a display name to onContent.
 */
package app.garlerex.keyboard.ui

import android.content.Context
import android.net.Uri
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat

/** A text field that also accepts images and documents committed by the keyboard. */
class RichInput(
    context: Context,
    private val onContent: (uri: Uri, mime: String, fileName: String) -> Unit,
) : AppCompatEditText(context) {
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val base = super.onCreateInputConnection(outAttrs) ?: return null
        EditorInfoCompat.setContentMimeTypes(outAttrs, arrayOf("image/*", "application/pdf", "application/*"))
        return InputConnectionCompat.createWrapper(base, outAttrs) { info, flags, _ ->
            if (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0) {
                runCatching { info.requestPermission() }.onFailure { return@createWrapper false }
            }
            // Only the first MIME type in the description is used, with a generic binary type when
            // it is absent.
            onContent(
                info.contentUri,
                info.description.getMimeType(0) ?: "application/octet-stream",
                info.description.label?.takeIf { it.isNotBlank() }?.toString()
                    ?: info.contentUri.fileName()
            )
            // Returning true tells the keyboard the content was accepted.
            true
        }
    }

    /**
     * The last path segment becomes the name, with "document" when the URI has no path.
     */
    private fun Uri.fileName(): String = lastPathSegment?.substringAfterLast('/') ?: "document"
}
