package app.garlerex.keyboard.ime

import app.garlerex.keyboard.domain.FieldAffinity
import app.garlerex.keyboard.model.VaultItem

/**
 * The smart row's "Frequent" chip: the top-4 vault items the user actually reaches for, learned
 * from usage.
 *
 *  - **Usage is the signal.** The most-used items win. A user who has inserted nothing yet falls
 *    back to pinned items, so the row is not empty for a new user.
 *  - **[FieldAffinity] ranking layers on top** of the usage/pin ordering.
 */
object FrequentRow {
    /** Number of chips shown: top-4. */
    private const val LIMIT = 4

    /**
     * @param entityItems items from the entity's folder — the pool considered (may be empty).
     * @param usage       itemId → insert count.
     * @param want        the field's declared needs, for the [FieldAffinity] ranking.
     */
    fun rank(
        entityItems: List<VaultItem>,
        usage: Map<String, Int>,
        want: FieldAffinity.Wants,
    ): List<VaultItem> {
        // 1. Items actually used, most-used first (name tie-break is deterministic).
        val byUsage = entityItems
            .filter { (usage[it.id] ?: 0) > 0 }
            .sortedWith(compareByDescending<VaultItem> { usage[it.id] ?: 0 }.thenBy { it.label.lowercase() })
        // 2. Nothing used yet → fall back to pinned items.
        val base = byUsage.ifEmpty { entityItems.filter { it.pinned } }
        // 3. Field affinity, layered on top — then take the top four for the chip row.
        return FieldAffinity.rank(base, want) { it }.take(LIMIT)
    }

    /**
     * The Frequent-row items for this keyboard session.
     *
     *  - `sessionOrder == null` → rank now, against the current usage counts.
     *  - `sessionOrder != null` → keep the frozen order; ids no longer present in [entityItems]
     *    are dropped.
     */
    fun resolve(
        entityItems: List<VaultItem>,
        usage: Map<String, Int>,
        want: FieldAffinity.Wants,
        sessionOrder: List<String>?,
    ): List<VaultItem> {
        // With no frozen order the row is ranked again on every call, so inserts made this session
        // can reorder it.
        if (sessionOrder == null) return rank(entityItems, usage, want)
        // If two items share an id, the later one in entityItems is the one kept.
        val byId = entityItems.associateBy { it.id }
        // Dropped ids are not refilled, so the row can hold fewer than four items; an empty frozen
        // order yields an empty row rather than a fresh ranking.
        return sessionOrder.mapNotNull { byId[it] }
    }
}
