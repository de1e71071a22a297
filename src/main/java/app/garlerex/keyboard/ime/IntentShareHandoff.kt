package app.garlerex.keyboard.ime

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * The [ShareHandoff] implementation: an ACTION_SEND Intent, chooser-wrapped, launched from the IME.
 * The `content://` stream URI is sent both as EXTRA_STREAM and as [ClipData] with a read grant.
 */
class IntentShareHandoff(private val context: Context) : ShareHandoff {
    override fun shareItem(itemId: String, fileUri: Uri?): Boolean {
        val uri = fileUri ?: return false
        // A null or failed type lookup falls back to the generic binary type.
        val mime = runCatching { context.contentResolver.getType(uri) }.getOrNull()
            ?: "application/octet-stream"
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            // The ClipData carries the URI so the read-grant flag applies to it.
            clipData = ClipData(itemId, arrayOf(mime), ClipData.Item(uri))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK is needed because the IME's context is not an activity.
        val chooser = Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching { context.startActivity(chooser); true }.getOrDefault(false)
    }
}
