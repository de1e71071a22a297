package app.garlerex.keyboard.ime

import android.net.Uri

/** A no-op share handoff used where the real one isn't wired. */
object NoopShareHandoff : ShareHandoff {
    /**
     * Always returns false, so callers treat every share as not handed to the platform.
     */
    override fun shareItem(itemId: String, fileUri: Uri?): Boolean = false
}
