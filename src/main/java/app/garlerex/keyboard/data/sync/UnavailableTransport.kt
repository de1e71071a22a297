package app.garlerex.keyboard.data.sync

/**
 * Default no-op [SyncTransport]. [pull] reports no snapshot and [push] reports failure,
 * and [canReachNetwork] is false.
 */
object UnavailableTransport : SyncTransport {
    override val canReachNetwork = false
    override suspend fun pull(syncId: String): SyncTransport.Remote? = null
    /**
     * Always false, so every push through this transport counts as failed.
     */
    override suspend fun push(syncId: String, blobBase64: String, version: Int, deviceId: String): Boolean = false
}
