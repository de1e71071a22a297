/*
 * Runs one sync pass over the transport that SyncTransportProvider resolves. It then refreshes the
 * pairing flag and status, and finally overwrites status with the outcome of the pass.
 */
package app.garlerex.keyboard.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import app.garlerex.keyboard.data.sync.SyncEngine
import app.garlerex.keyboard.data.sync.SyncKeyStore
import app.garlerex.keyboard.data.sync.SyncTransportProvider

internal suspend fun syncNowAndRefresh(
    context: Context,
    status: MutableState<String>,
    keyStore: SyncKeyStore,
    paired: MutableState<Boolean>,
) {
    // An exception from resolving the transport or from syncing becomes null here, which selects
    // the "not yet reachable" message.
    val result = runCatching { SyncEngine.syncNow(context, SyncTransportProvider.resolve(context)) }.getOrNull()
    // Refresh first: it rewrites the status line, which would otherwise replace the message below.
    refresh(keyStore, context, paired, status)
    status.value = if (result == null) {
        "Pairing saved. Push/pull runs through the Relay companion (network) — not yet reachable on this device."
    } else {
        "Synced just now."
    }
}
