package app.garlerex.keyboard.data.sync

/**
 * The network transport for sync.
 */
interface SyncTransport {
    /**
     * Snapshot as stored remotely: the base64 blob and the version it was pushed at.
     */
    data class Remote(val blobBase64: String, val version: Int)

    /** Whether this transport can actually reach the network. */
    val canReachNetwork: Boolean

    /** Pull the remote snapshot for this id, or null if there is none. */
    suspend fun pull(syncId: String): Remote?

    /** Push a blob at a new version. Returns whether the push succeeded. */
    suspend fun push(syncId: String, blobBase64: String, version: Int, deviceId: String): Boolean
}
