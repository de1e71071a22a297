/*
 * Maps each item's category to a tab and answers which tabs to show and what each holds. A null
 * tab yields no items, and items without a sortOrder come after numbered ones.
 */
package app.garlerex.keyboard.domain

import app.garlerex.keyboard.model.VaultItem

/** Groups vault items into the keyboard's tabs. */
object CategoryCatalog {
    /** The tabs that hold at least one of [items], in [KeyboardTab.ORDER]. */
    fun nonEmptyTabs(items: List<VaultItem>): List<KeyboardTab> {
        // The tab order comes from ORDER, not from the order of the items.
        val present = items.map { KeyboardTab.of(it.category) }.toSet()
        return KeyboardTab.ORDER.filter { it in present }
    }

    /** The first non-empty tab, or null when there are no items. */
    fun defaultTab(items: List<VaultItem>): KeyboardTab? = nonEmptyTabs(items).firstOrNull()

    /** The items of [tab], pinned first, then by sort order; the rest keep their vault order. */
    fun itemsFor(tab: KeyboardTab?, items: List<VaultItem>): List<VaultItem> =
        items.filter { tab != null && KeyboardTab.of(it.category) == tab }
            .sortedWith(compareByDescending<VaultItem> { it.pinned }.thenBy { it.sortOrder ?: Int.MAX_VALUE })
}
