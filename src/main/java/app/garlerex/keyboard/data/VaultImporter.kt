package app.garlerex.keyboard.data

import android.content.Context
import app.garlerex.keyboard.model.VaultItem
import java.util.Base64
import java.util.UUID

/**
 * **Import** vault items. Pure core ([merge]) re-ids items + rewrites blob refs; platform
 * persistence ([apply]) stores the blobs via [VaultFileStore], writes the merged list via
 * [ImportedVaultStore], flips useRealVault and clears the current session.
 */
object VaultImporter {

  enum class Mode { Add, Replace }

  data class MergeResult(val items: List<VaultItem>, val blobs: List<Pair<String, String>>)

  /**
   * Merge [incoming] into [existing] per [mode]. **Add** keeps existing ids and re-ids collisions
   * (via [freshId]); **Replace** adopts the incoming ids + keeps them as-is. Each incoming item's blob
   * (if any) is emitted as a `(ref, base64)` pair to store, with `payload.filePath` rewritten to that
   * ref (the item's id in Add mode, otherwise its existing filePath or id). Returns the merged list +
   * the blobs (pure).
   */
  fun merge(
    existing: List<VaultItem>,
    incoming: List<VaultItem>,
    mode: Mode,
    freshId: () -> String = { "shared-" + UUID.randomUUID().toString().replace("-", "").take(8).lowercase() },
  ): MergeResult {
    val taken = existing.map { it.id }.toMutableSet()
    val blobs = mutableListOf<Pair<String, String>>()
    val placed = incoming.map { item ->
      var id = item.id
      // Only Add mode re-ids. Ids accumulate in taken, so duplicates within incoming are also
      // re-idded, while Replace keeps duplicate ids as they are.
      if (mode == Mode.Add) while (id in taken) id = freshId()
      taken.add(id)
      var payload = item.payload
      val b64 = item.payload.blobBase64
      if (b64 != null) {
        // The ref is always the final id: every reader looks a blob up by the item's id.
        val ref = id
        blobs.add(ref to b64)
        payload = payload.copy(filePath = ref)
      }
      item.copy(id = id, payload = payload)
    }
    val items = if (mode == Mode.Add) existing + placed else placed
    return MergeResult(items, blobs)
  }

  /** Platform persistence — store blobs, write the merged list, flip useRealVault. Returns the count. */
  fun apply(context: Context, existing: List<VaultItem>, incoming: List<VaultItem>, mode: Mode): Int {
    val (items, blobs) = merge(existing, incoming, mode)
    blobs.forEach { (ref, b64) ->
      runCatching { VaultFileStore.save(context, ref, Base64.getDecoder().decode(b64)) }
    }
    ImportedVaultStore.save(context, VaultJson.writeVault(items))
    DemoPrefs.setUseRealVault(context, true)
    // Dropping the session locks the vault after import.
    VaultSession.clear()
    // This is the incoming count, not the size of the merged list.
    return incoming.size
  }
}
