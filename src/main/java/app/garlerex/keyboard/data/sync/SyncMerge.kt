package app.garlerex.keyboard.data.sync

import app.garlerex.keyboard.model.VaultItem

/**
 * Merge local + remote imported item lists.
 * Remote wins on id collision.
 */
object SyncMerge {
    fun merge(local: List<VaultItem>, remote: List<VaultItem>): List<VaultItem> {
        val byId = LinkedHashMap<String, VaultItem>()
        for (r in remote) byId[r.id] = r     // remote first so it wins
        // A local item is kept only when remote has no item with its id.
        for (l in local) if (!byId.containsKey(l.id)) byId[l.id] = l
        // Items without sortOrder go last; ties sort by case-insensitive label.
        return byId.values.sortedWith(
            compareBy({ it.sortOrder ?: Int.MAX_VALUE }, { it.label.lowercase() })
        )
    }
}
