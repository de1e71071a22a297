package app.garlerex.keyboard.data

import android.content.Context
import app.garlerex.keyboard.model.VaultCategory
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.model.VaultPayload
import app.garlerex.keyboard.ui.components.VaultTileText
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Organizational layer over the imported vault JSON (list & edit vault in-keyboard).
 *
 * Persists section assignments and the custom-category set in shared preferences as an
 * overlay keyed by item id. Sections are either the six built-ins (persisted onto the item's
 * [VaultCategory] so "move" actually changes placement) or a user-created custom category
 * (overlay-only).
 */
object VaultAppStore {

    private const val PREFS = "relay_app_vault"
    private const val KEY_OVERRIDES = "section_overrides"   // JSON { "<itemId>": "<SectionTitle>" }
    private const val KEY_CUSTOM = "custom_categories"      // JSON [ "<Name>" ]
    private const val KEY_RECENTS = "recents"               // JSON { "<itemId>": lastUsedEpochMillis }
    private const val KEY_PEOPLE = "people"                 // JSON [ "<PersonName>" ] — assignable roster

    /** A built-in section maps a title to the item category it represents. */
    data class BuiltinSection(val title: String, val category: VaultCategory)

    val BUILTIN_SECTIONS: List<BuiltinSection> = listOf(
        BuiltinSection("Identity", VaultCategory.Identity),
        BuiltinSection("Financial", VaultCategory.Financial),
        BuiltinSection("Address", VaultCategory.Address),
        BuiltinSection("Location", VaultCategory.Location),
        BuiltinSection("Documents", VaultCategory.Documents),
        BuiltinSection("Text", VaultCategory.Snippet),
    )

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // --- Vault items (backed by the imported vault JSON) ---

    fun load(context: Context): List<VaultItem> =
        VaultJson.parseVault(ImportedVaultStore.load(context))

    fun persist(context: Context, items: List<VaultItem>) {
        ImportedVaultStore.save(context, VaultJson.writeVault(items))
        /**
         * Every save, including a simple move or reassignment, marks the real vault as in use.
         */
        DemoPrefs.setUseRealVault(context, true)
    }

    /**
     * If the vault is still entirely placeholder demo content, clear it so a real first entry
     * replaces it. No-op once anything non-demo exists.
     */
    fun purgeIfEntirelyDemo(context: Context, items: List<VaultItem> = load(context)): Boolean {
        // Only a vault made up entirely of demo items is wiped. Once any non-demo item exists this
        // returns false and nothing is touched.
        if (!DemoVaultGuard.isEntirelyDemo(items)) return false
        ImportedVaultStore.clear(context)
        VaultFileStore.clear(context)
        // clear() drops every key in this file: section overrides, custom categories, recents and
        // the people roster, so no demo assignment outlives the purge.
        prefs(context).edit().clear().apply()
        DemoPrefs.reset(context)
        return true
    }

    fun upsert(context: Context, item: VaultItem) {
        val list = load(context).toMutableList()
        val idx = list.indexOfFirst { it.id == item.id }
        // An existing item is replaced in place, keeping its position. A new id is appended.
        if (idx >= 0) list[idx] = item else list.add(item)
        persist(context, list)
    }

    fun delete(context: Context, id: String) {
        persist(context, load(context).filter { it.id != id })
        clearOverride(context, id)
    }

    /**
     * Create a text vault entry (label + string value) in a chosen section. A built-in
     * section sets the item's category; a custom section leaves the base category and stores a
     * section override. Returns the created item.
     */
    fun addTextItem(
        context: Context,
        label: String,
        value: String,
        section: String,
        sensitive: Boolean,
    ): VaultItem {
        // Matching ignores case, so "text" picks the built-in "Text" section and sets Snippet
        // rather than creating an override.
        val builtin = BUILTIN_SECTIONS.firstOrNull { it.title.equals(section, true) }
        val category = builtin?.category ?: VaultCategory.Snippet
        val item = VaultItem(
            id = "app-" + UUID.randomUUID().toString().replace("-", "").take(10),
            label = label.trim(),
            category = category,
            kind = VaultKind.Text,
            sensitive = sensitive,
            payload = VaultPayload(text = value.ifBlank { null }),
        )
        upsert(context, item)
        // The override is written after the upsert. Until then the item sits in Snippet and
        // resolves to "Text". The custom name is stored exactly as passed, without trimming.
        if (builtin == null) setOverride(context, item.id, section)
        return item
    }

    // --- Custom categories ---

    fun customCategories(context: Context): List<String> = runCatching {
        val arr = JSONArray(prefs(context).getString(KEY_CUSTOM, "[]"))
        (0 until arr.length()).map { arr.getString(it) }
    }.getOrDefault(emptyList())

    fun addCustomCategory(context: Context, name: String) {
        val clean = name.trim()
        if (clean.isEmpty()) return
        val existing = customCategories(context)
        if (existing.any { it.equals(clean, ignoreCase = true) }) return
        saveCustom(context, existing + clean)
    }

    fun renameCustomCategory(context: Context, from: String, to: String) {
        val clean = to.trim()
        if (clean.isEmpty()) return
        // Names match ignoring case, so renaming "Work" also catches "work". Overrides are
        // re-pointed with the same rule, so no item is left pointing at the old name.
        saveCustom(context, customCategories(context).map { if (it.equals(from, true)) clean else it })
        // Re-point any item assigned to the old name.
        val ov = overrides(context).mapValues { if (it.value.equals(from, true)) clean else it.value }
        saveOverrides(context, ov)
    }

    fun deleteCustomCategory(context: Context, name: String) {
        // Dropping the matching overrides is what makes sectionOf fall back to each item's
        // category.
        saveCustom(context, customCategories(context).filter { !it.equals(name, true) })
        // Items that were in this custom category fall back to their base category's section.
        saveOverrides(context, overrides(context).filterValues { !it.equals(name, true) })
    }

    // --- Section assignment ---

    /** The section title an item currently belongs to. */
    fun sectionOf(context: Context, item: VaultItem): String {
        overrides(context)[item.id]?.let { return it }
        return builtinTitleFor(item.category)
    }

    private fun builtinTitleFor(category: VaultCategory): String = when (category) {
        VaultCategory.Identity -> "Identity"
        VaultCategory.Financial -> "Financial"
        VaultCategory.Address -> "Address"
        VaultCategory.Location -> "Location"
        // Files and Contact have no section of their own. Moving such an item to "Documents" or
        // "Text" rewrites its category to Documents or Snippet.
        VaultCategory.Documents, VaultCategory.Files -> "Documents"
        VaultCategory.Snippet -> "Text"
        VaultCategory.Contact -> "Text"
    }

    /** Section titles in display order: built-ins first (that have items), then custom. */
    fun sectionKeys(context: Context, items: List<VaultItem>): List<String> {
        // Built-ins appear only when at least one item resolves to them. Every custom category is
        // listed even when empty, and an override title outside the custom list yields no key.
        val present = items.map { sectionOf(context, it) }.toSet()
        val builtins = BUILTIN_SECTIONS.map { it.title }.filter { it in present }
        val customs = customCategories(context)
        return builtins + customs
    }

    fun itemsIn(context: Context, section: String, items: List<VaultItem>): List<VaultItem> =
        VaultTileText.sortForDisplay(items.filter { sectionOf(context, it).equals(section, true) })

    /** Reassign an item to another section (builtin → base category; custom → override). */
    fun move(context: Context, id: String, toSection: String) {
        val builtin = BUILTIN_SECTIONS.firstOrNull { it.title.equals(toSection, true) }
        if (builtin != null) {
            // The override must go before the category change, because sectionOf checks overrides
            // first and would otherwise keep the old section.
            clearOverride(context, id)
            persist(context, load(context).map { if (it.id == id) it.copy(category = builtin.category) else it })
        } else {
            // The base category stays as it was, so deleting this custom category later returns
            // the item to that category's section.
            setOverride(context, id, toSection)
        }
    }

    // --- People (from item entities + manually added) ---
    //
    // The People list unions the item-derived roster (items whose entity is someone other than
    // "Me") with manually added names.

    /** Names shown in the People picker: item-derived roster ∪ manually added, de-duped, sorted. */
    fun people(context: Context, items: List<VaultItem>): List<String> {
        val manual = personRoster(context)
        val imported = items.mapNotNull { personOf(it) }
        // Manual names come first, so distinctBy keeps the manual spelling when it differs only in
        // case from an entity name.
        return (manual + imported)
            .distinctBy { it.lowercase() }
            .sortedBy { it.lowercase() }
    }

    /**
     * Entity name if this item belongs to a person (entity is not the owner's "Me"
     * placeholder); null otherwise.
     */
    fun personOf(item: VaultItem): String? =
        item.entity.trim().takeIf { it.isNotEmpty() && !it.equals("Me", ignoreCase = true) }

    fun addPerson(context: Context, name: String) {
        val clean = name.trim()
        if (clean.isEmpty()) return
        val manual = personRoster(context)
        if (manual.any { it.equals(clean, ignoreCase = true) }) return
        savePeople(context, manual + clean)
    }

    /** Remove a manually-added person; any item they're assigned to reverts to "Me". */
    fun removePerson(context: Context, name: String) {
        savePeople(context, personRoster(context).filterNot { it.equals(name, ignoreCase = true) })
        persist(context, load(context).map {
            // This also reverts items whose entity was imported rather than added by hand, as long
            // as the name matches ignoring case.
            if (personOf(it)?.equals(name, true) == true) it.copy(entity = "Me") else it
        })
    }

    /** Assign an item to a person (or back to "Me" when null/blank). */
    fun assignPerson(context: Context, id: String, person: String?) {
        val clean = person?.trim()?.takeIf { it.isNotEmpty() }
        // Assigning a new name also adds it to the manual roster, so it stays in the picker after
        // the item moves.
        if (clean != null) addPerson(context, clean)
        persist(context, load(context).map {
            if (it.id == id) it.copy(entity = clean ?: "Me") else it
        })
    }

    private fun personRoster(context: Context): List<String> = runCatching {
        val arr = JSONArray(prefs(context).getString(KEY_PEOPLE, "[]"))
        (0 until arr.length()).map { arr.getString(it) }
    }.getOrDefault(emptyList())

    private fun savePeople(context: Context, names: List<String>) {
        prefs(context).edit().putString(KEY_PEOPLE, JSONArray(names).toString()).apply()
    }

    // --- Recents (most-recently used items) ---

    /** Record that an item was just used, so recents can float to the top. */
    fun touch(context: Context, id: String) {
        val map = recents(context).toMutableMap()
        map[id] = System.currentTimeMillis()
        // Entries are never removed here. Ids of deleted items stay stored but are dropped by
        // recentItems, which keeps only ids present in items.
        prefs(context).edit().putString(KEY_RECENTS, JSONObject(map as Map<*, *>).toString()).apply()
    }

    /** Up to [limit] items ordered most-recently-used first. Only items ever touched appear. */
    fun recentItems(context: Context, items: List<VaultItem>, limit: Int = 6): List<VaultItem> {
        val r = recents(context)
        return items
            .filter { it.id in r }
            .sortedByDescending { r[it.id] ?: 0L }
            .take(limit)
    }

    /**
     * Unreadable JSON yields an empty map. The next touch then saves only the new entry, replacing
     * the stored value.
     */
    private fun recents(context: Context): Map<String, Long> = runCatching {
        val obj = JSONObject(prefs(context).getString(KEY_RECENTS, "{}"))
        buildMap { obj.keys().forEach { put(it, obj.getLong(it)) } }
    }.getOrDefault(emptyMap())

    // --- Overrides storage ---

    private fun overrides(context: Context): Map<String, String> = runCatching {
        // A parse failure gives no overrides, so every item shows under its category's section.
        val obj = JSONObject(prefs(context).getString(KEY_OVERRIDES, "{}"))
        val map = mutableMapOf<String, String>()
        obj.keys().forEach { map[it] = obj.getString(it) }
        map
    }.getOrDefault(emptyMap())

    private fun setOverride(context: Context, id: String, section: String) {
        saveOverrides(context, overrides(context) + (id to section))
    }

    private fun clearOverride(context: Context, id: String) {
        saveOverrides(context, overrides(context) - id)
    }

    private fun saveCustom(context: Context, names: List<String>) {
        prefs(context).edit().putString(KEY_CUSTOM, JSONArray(names).toString()).apply()
    }

    private fun saveOverrides(context: Context, map: Map<String, String>) {
        prefs(context).edit().putString(KEY_OVERRIDES, JSONObject(map as Map<*, *>).toString()).apply()
    }
}
