package app.garlerex.keyboard.ime

import android.net.Uri

/**
 * Keyboard-side file share: hands off a bundle item, with an optional file uri for attachments.
 *
 * The method returns whether the handoff was handed to the platform.
 */
interface ShareHandoff {
    /**
     * fileUri is null for items shared without an attachment.
     */
    fun shareItem(itemId: String, fileUri: Uri?): Boolean
}
