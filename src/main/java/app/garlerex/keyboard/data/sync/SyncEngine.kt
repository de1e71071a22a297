package app.garlerex.keyboard.data.sync

import android.content.Context
import app.garlerex.keyboard.data.ImportedVaultStore
import app.garlerex.keyboard.data.VaultFileStore
import app.garlerex.keyboard.data.VaultJson
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import java.io.File
import java.util.Base64

/**
 * Orchestrates one reconcile cycle over (local, transport, state).
 */
object SyncEngine {

    data class Result(val merged: List<VaultItem>, val mergedFromRemote: Boolean, val pushed: Boolean)

    data class State(var version: Int, var hash: String?)

    /**
     * @param local    current local vault.
     * @param key      the shared sync key.
     * @param syncId   the stable blob id derived from the key.
     * @param deviceId this device's id.
     * @param state    persisted state; **mutated in place** to the post-sync (version, hash).
     * @param pack     applied to the merged items before they are encrypted and pushed.
     * @param unpack   applied to the remote items right after they are decrypted.
     */
    suspend fun reconcile(
        local: List<VaultItem>,
        key: String,
        syncId: String,
        deviceId: String,
        state: State,
        transport: SyncTransport,
        pack: (List<VaultItem>) -> List<VaultItem> = { it },
        unpack: (List<VaultItem>) -> List<VaultItem> = { it },
    ): Result {
        val remote = transport.pull(syncId)

        var merged = local
        var mergedFromRemote = false
        // Version of the remote blob, 0 when there is none; a new push always increments past it.
        var knownVersion = 0
        if (remote != null) {
            knownVersion = remote.version
            // Only a remote newer than the last version recorded here is decrypted and merged. An
            // equal or older one counts as already incorporated.
            if (remote.version > state.version) {
                val remoteItems = unpack(SyncCrypto.decryptBlob(remote.blobBase64, key))
                merged = SyncMerge.merge(local, remoteItems)
                mergedFromRemote = true
                // Set before pushing, so the pulled version is kept even if the push below is
                // rejected.
                state.version = remote.version
            }
        }

        val mergedHash = SyncCrypto.contentHash(merged)

        // Skip the push when a remote version exists and the merged content matches the last pushed
        // hash. Without a remote version we always push so the blob gets created.
        val contentUnchanged = (knownVersion != 0) && mergedHash == state.hash
        if (contentUnchanged) {
            return Result(merged, mergedFromRemote, pushed = false)
        }

        // Example: remote at 5 and state at 3 give 6. Taking the max keeps the new version above
        // both, as the transport requires.
        val newVersion = maxOf(knownVersion, state.version) + 1
        val pushedOk = transport.push(
            syncId, SyncCrypto.encryptBlob(pack(merged), key), newVersion, deviceId,
        )
        // On rejection, state keeps the pulled version and the old hash, so the next cycle pulls
        // and merges again.
        if (pushedOk) {
            state.version = newVersion
            state.hash = mergedHash
        }
        return Result(merged, mergedFromRemote, pushed = pushedOk)
    }

    /**
     * Runs one sync against [transport] using the paired key. Returns null when not paired or the
     * transport cannot reach the network.
     */
    suspend fun syncNow(context: Context, transport: SyncTransport): Result? {
        val store = SyncKeyStore(context)
        val syncId = store.syncId ?: return null
        val key = store.key ?: return null
        if (!transport.canReachNetwork) return null

        val local = VaultJson.parseVault(ImportedVaultStore.load(context))
        val state = State(store.version, store.contentHash)
        val result = reconcile(
            local, key, syncId, store.deviceId, state, transport,
            pack = { packBlobs(context, it) },
            unpack = { unpackBlobs(context, it) },
        )
        // Local storage is rewritten only when remote items were merged in.
        if (result.mergedFromRemote) {
            ImportedVaultStore.save(context, VaultJson.writeVault(result.merged))
        }
        // Persisted even after a failed push, so an already merged remote version is not merged
        // again.
        store.version = state.version
        store.contentHash = state.hash
        store.lastSyncedMillis = System.currentTimeMillis()
        store.confirmPairing()
        return result
    }

    /** Embeds the file bytes of image and PDF items as base64 so they travel inside the blob. */
    private fun packBlobs(context: Context, items: List<VaultItem>): List<VaultItem> = items.map { item ->
        if (item.kind != VaultKind.Image && item.kind != VaultKind.Pdf) return@map item
        // Without a filePath the item id is the file-store key. unpackBlobs uses the same
        // fallback.
        val filePath = item.payload.filePath ?: item.id
        if (!VaultFileStore.exists(context, filePath)) return@map item
        val tmpDir = File(context.cacheDir, "sync_tmp")
        val materialized = VaultFileStore.materializeTo(
            context, filePath, tmpDir, item.payload.fileName ?: filePath,
        ) ?: return@map item
        val bytes = runCatching { File(materialized).readBytes() }.getOrNull()
        // The temporary copy is deleted before the read result is checked, so a failed read leaves
        // no file behind.
        runCatching { File(materialized).delete() }
        if (bytes == null) {
            item
        } else {
            item.copy(
                payload = item.payload.copy(
                    filePath = filePath,
                    blobBase64 = Base64.getEncoder().encodeToString(bytes),
                ),
            )
        }
    }

    /** Writes embedded base64 blobs back to the file store and strips them from the items. */
    private fun unpackBlobs(context: Context, items: List<VaultItem>): List<VaultItem> = items.map { item ->
        val blobBase64 = item.payload.blobBase64 ?: return@map item
        val filePath = item.payload.filePath ?: item.id
        // A failed save throws, so the sync fails before the remote version is recorded as merged.
        VaultFileStore.save(context, filePath, Base64.getDecoder().decode(blobBase64))
        item.copy(payload = item.payload.copy(filePath = filePath, blobBase64 = null))
    }
}
