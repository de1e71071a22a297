/*
 * Returns a fixed invitation line until SyncKeyStore reports the device as paired, then delegates
 * to statusLine.
 */
package app.garlerex.keyboard.ui

import android.content.Context

import app.garlerex.keyboard.data.sync.SyncKeyStore

/** One-line sync summary. */
object SyncStatus {
    fun summary(context: Context): String {
        val key = SyncKeyStore(context)
        if (!key.paired) return "Keep your vault in step across phone + PC."
        return statusLine(context, key)
    }
}
