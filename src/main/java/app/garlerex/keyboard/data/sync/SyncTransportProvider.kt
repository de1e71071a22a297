package app.garlerex.keyboard.data.sync

import android.content.Context

/**
 * Application-scoped holder that hands out a [SyncTransport]. Falls back to
 * [UnavailableTransport] when no override is set.
 */
object SyncTransportProvider {
    /**
     * Volatile, so an override set on one thread is seen by the worker thread.
     */
    @Volatile
    var override: SyncTransport? = null

    /**
     * Context is not used; a null override gives UnavailableTransport.
     */
    fun resolve(@Suppress("UNUSED_PARAMETER") context: Context): SyncTransport =
        override ?: UnavailableTransport
}
