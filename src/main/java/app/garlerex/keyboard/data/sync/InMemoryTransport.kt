package app.garlerex.keyboard.data.sync

/**
 * In-memory [SyncTransport]. Versions only move forward: a blind `put` at `[V] <= current` is
 * rejected → `false`.
 */
class InMemoryTransport : SyncTransport {

    private val store = HashMap<String, SyncTransport.Remote>()

    override val canReachNetwork: Boolean = true

    override suspend fun push(syncId: String, blobBase64: String, version: Int, deviceId: String): Boolean {
        // A missing entry accepts any version, so the first push for an id always succeeds.
        val current = store[syncId]
        // Reject a blind put at version <= the stored version (stale writer).
        if (current != null && version <= current.version) return false
        store[syncId] = SyncTransport.Remote(blobBase64, version)
        return true
    }

    /**
     * Null until a push for this id has been accepted.
     */
    override suspend fun pull(syncId: String): SyncTransport.Remote? =
        store[syncId]
}
