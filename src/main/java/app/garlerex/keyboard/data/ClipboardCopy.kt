/*
 * Writes plain text to the system clipboard, with an optional sensitive flag, and confirms with a
 * toast. text reads the first clip item back and coerces non-text content such as a URI into text;
 * an empty clip or a missing clipboard gives "".
 */
package app.garlerex.keyboard.data

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import android.widget.Toast
import app.garlerex.keyboard.R

/** Puts an item's text on the clipboard (a sensitive one is flagged so the system hides its preview) and reads text back. */
object ClipboardCopy {
    fun copy(context: Context, label: String, text: String, sensitive: Boolean) {
        val clip = ClipData.newPlainText(label, text)
        if (sensitive) {
            clip.description.extras = PersistableBundle().apply {
                // From API 33 the platform constant names the flag; older releases get the same
                // key spelled out, because the constant isn't available there.
                val key = if (Build.VERSION.SDK_INT >= 33) ClipDescription.EXTRA_IS_SENSITIVE else "android.content.extra.IS_SENSITIVE"
                putBoolean(key, true)
            }
        }
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.setPrimaryClip(clip)
        // The toast shows whether or not a clipboard service was found.
        Toast.makeText(context, R.string.toast_copied, Toast.LENGTH_SHORT).show()
    }

    /** The clipboard's text, or "" when it holds none. */
    fun text(context: Context): String =
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.primaryClip
            ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
}
