package app.garlerex.keyboard.data

import app.garlerex.keyboard.model.VaultItem

/**
 * Tells demo vaults apart from real ones.
 *
 * A vault counts as demo only when it is non-empty and every item id is a known demo id.
 * A single other id means the vault holds real data.
 */
object DemoVaultGuard {

    /** True when [items] is non-empty and consists only of demo items. */
    fun isEntirelyDemo(items: List<VaultItem>): Boolean =
        items.isNotEmpty() && items.all { it.id in DemoVaults.ALL_DEMO_ITEM_IDS }
}
