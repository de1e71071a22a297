/*
 * Turns the vault items, the session token, the focused field and the user's navigation choices
 * into one KeyboardUiState. present tests its cases in a fixed order: password field, no items
 * (bundled examples), locked session, search query, open group, and finally the tabbed base layer
 * with a frequent row. Every tile is built through tileFor, so insert capability and masking of
 * sensitive items are decided the same way in each case. A passed-in entity, tab or group is used
 * only while it still exists in the current items; otherwise a default is chosen.
 */
package app.garlerex.keyboard.ime

import app.garlerex.keyboard.domain.CategoryCatalog
import app.garlerex.keyboard.domain.ExampleTiles
import app.garlerex.keyboard.domain.FieldAffinity
import app.garlerex.keyboard.domain.FieldContext
import app.garlerex.keyboard.domain.InsertCapability
import app.garlerex.keyboard.domain.KeyboardTab
import app.garlerex.keyboard.domain.PasswordFieldPolicy
import app.garlerex.keyboard.domain.SessionToken
import app.garlerex.keyboard.domain.UnlockPolicy
import app.garlerex.keyboard.domain.UnlockState
import app.garlerex.keyboard.ime.KeyboardUiState.Surface
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.model.VaultPayload

/** Maps a session result to the surface config and field-aware ranked tiles. */
object KeyboardPresenter {

    /**
     * The last TileUi argument masks the tile only when the item is sensitive and sensitive
     * content is still locked; for example, sensitive=true with sensitiveUnlocked=false gives
     * true.
     */
    private fun tileFor(
        field: FieldContext,
        sensitiveUnlocked: Boolean,
        item: VaultItem,
        isFolder: Boolean = false,
        folderSize: Int = 0,
        highlighted: Boolean = false,
    ) = TileUi(
        item,
        InsertCapability.resolve(item, field),
        isFolder,
        folderSize,
        highlighted,
        item.sensitive && !sensitiveUnlocked,
    )

    /**
     * The order of the early returns matters: the password check runs first, so examples never
     * appear in a password field, and the lock check runs only after the empty check, so an empty
     * vault shows examples even without a valid token.
     */
    fun present(
        items: List<VaultItem>,
        token: SessionToken?,
        field: FieldContext,
        selectedTab: KeyboardTab?,
        nowMillis: Long,
        selectedEntity: String? = null,
        usage: Map<String, Int> = emptyMap(),
        query: String = "",
        openGroup: String? = null,
        groupValuesOnly: Boolean = false,
        sendCapHit: Boolean = false,
        examplesRemoved: Boolean = false,
        frequentSessionOrder: List<String>? = null,
        sensitiveUnlocked: Boolean = true,
    ): KeyboardUiState {
        // A password field never shows anything. With no items, the
        // bundled examples are shown unless the user has removed them.
        if (PasswordFieldPolicy.isPasswordField(field)) return KeyboardUiState(Surface.PasswordField)
        if (items.isEmpty()) {
            if (examplesRemoved) return KeyboardUiState(Surface.Empty)
            val example = ExampleTiles.asVaultItems()
            val tabs = CategoryCatalog.nonEmptyTabs(example)
            // A tab kept from earlier survives only if the examples fill it; otherwise the catalog
            // picks the default tab for the examples.
            val tab = selectedTab?.takeIf { it in tabs } ?: CategoryCatalog.defaultTab(example)
            // Example tiles are all highlighted and carry no entity list, and examplesShown marks
            // them apart from real items.
            return KeyboardUiState(
                surface = Surface.Vault,
                tabs = tabs,
                selectedTab = tab,
                tiles = CategoryCatalog.itemsFor(tab, example)
                    .map { tileFor(field, sensitiveUnlocked, it, highlighted = true) },
                sendCapHit = sendCapHit,
                examplesShown = true,
            )
        }
        // Reaching this line means items is non-empty, so the lock state is only consulted for a
        // real vault.
        if (UnlockPolicy.state(token, nowMillis) == UnlockState.Locked) {
            return KeyboardUiState(Surface.Locked)
        }
        val entities = items.map { it.entity }.distinct()
        // distinct keeps first-seen order, so the fallback entity is the one belonging to the
        // first item; items is non-empty here, so first() cannot throw.
        val entity = selectedEntity?.takeIf { it in entities } ?: entities.first()
        val entityItems = items.filter { it.entity == entity }

        // Search stays within the selected entity: each group whose name
        // or member label matches becomes one group tile, followed by the
        // ungrouped items whose label matches. No tabs and no open group.
        val trimmedQuery = query.trim()
        if (trimmedQuery.isNotEmpty()) {
            // Matching ignores case: query "bank" matches group "Bank", and also group "Home" if
            // one of its members is labelled "Bank PIN".
            val matchingFolderNames = entityItems.mapNotNull { it.group }.distinct()
                .filter { f ->
                    f.contains(trimmedQuery, true) ||
                        entityItems.any { it.group == f && it.label.contains(trimmedQuery, true) }
                }
            val folderTiles = matchingFolderNames.map { f ->
                val group = entityItems.filter { it.group == f }
                // The group tile copies the group's first member but replaces its id, label, kind
                // and sensitivity; folderSize counts every member in the entity, not only those
                // that matched.
                tileFor(
                    field, sensitiveUnlocked,
                    group.first().copy(
                        id = "group:$f",
                        label = f,
                        kind = VaultKind.Text,
                        sensitive = group.any { it.sensitive },
                    ),
                    isFolder = true, folderSize = group.size,
                )
            }
            // Pinned items come first because true sorts above false in descending order, then
            // labels in case-insensitive order.
            val singles = entityItems
                .filter { it.group == null && it.label.contains(trimmedQuery, true) }
                .sortedWith(compareByDescending<VaultItem> { it.pinned }.thenBy { it.label.lowercase() })
                .map { tileFor(field, sensitiveUnlocked, it) }
            // The search state sets no tabs and no open group, only the entity switcher and the
            // trimmed query.
            return KeyboardUiState(
                surface = Surface.Vault,
                entities = entities,
                selectedEntity = entity,
                searchText = trimmedQuery,
                tiles = folderTiles + singles,
                sendCapHit = sendCapHit,
            )
        }

        val wantedCategories = FieldAffinity.wants(field)
        // The field-suggested tab — distinct from the browsing tab,
        // which stays wherever the user tapped.
        val suggestedTab = FieldAffinity.preferredTab(field)?.let { KeyboardTab.of(it) }
        // Tab fallback example: with no tapped tab and a suggested tab that has no items, the
        // catalog default is used instead.
        val tabs = CategoryCatalog.nonEmptyTabs(entityItems)
        // A tapped tab sticks; otherwise the field suggestion opens when
        // it is non-empty; otherwise the catalog's default tab.
        val tab = selectedTab?.takeIf { it in tabs }
            ?: suggestedTab?.takeIf { it in tabs }
            ?: CategoryCatalog.defaultTab(entityItems)

        // An open group shows a synthetic "Paste all details" tile followed
        // by the group's items, ordered by sortOrder and then by label.
        val folderFiltered = openGroup?.let { f -> entityItems.filter { it.group == f } }.orEmpty()
        // If openGroup names no group in the current entity, this branch is skipped and the base
        // layer is shown.
        if (openGroup != null && folderFiltered.isNotEmpty()) {
            // Items without a sortOrder go last via Int.MAX_VALUE; ties fall back to lowercase
            // label.
            val inFolder = folderFiltered.sortedWith(
                compareBy<VaultItem> { it.sortOrder ?: Int.MAX_VALUE }.thenBy { it.label.lowercase() },
            )
            // Members with no text payload are skipped; two members give "IBAN: X\nBIC: Y", or
            // "X\nY" when only values are wanted.
            val contiguous = inFolder.mapNotNull { item ->
                item.payload.text?.let { if (groupValuesOnly) it else "${item.label}: $it" }
            }.joinToString("\n")
            // The synthetic tile takes its category from the first sorted member and is sensitive
            // if any member is.
            val pasteAll = VaultItem(
                id = "group-all:$openGroup",
                label = "Paste all details",
                category = inFolder.first().category,
                kind = VaultKind.Text,
                sensitive = inFolder.any { it.sensitive },
                pinned = false,
                sortOrder = -1,
                payload = VaultPayload(text = contiguous),
                entity = entity,
            )
            return KeyboardUiState(
                surface = Surface.Vault,
                tabs = tabs,
                selectedTab = tab,
                tiles = (listOf(pasteAll) + inFolder)
                    .map { tileFor(field, sensitiveUnlocked, it) },
                entities = entities,
                selectedEntity = entity,
                openFolderId = openGroup,
                openFolderValuesOnly = groupValuesOnly,
                sendCapHit = sendCapHit,
            )
        }
        val categoryItems = CategoryCatalog.itemsFor(tab, entityItems)

        // A group becomes ONE tile; its members are drilled into,
        // never shown in the base layer.
        val baseTiles = mutableListOf<TileUi>()
        // seenFolders places each group tile once, at the position of the group's first member in
        // tab order; its size counts members in this tab only.
        val seenFolders = HashSet<String>()
        for (i in categoryItems) {
            val folder = i.group
            if (folder == null) {
                baseTiles += tileFor(field, sensitiveUnlocked, i)
            } else if (seenFolders.add(folder)) {
                val size = categoryItems.count { it.group == folder }
                baseTiles += tileFor(
                    field, sensitiveUnlocked,
                    i.copy(
                        id = "group:$folder",
                        label = folder,
                        kind = VaultKind.Text,
                        sensitive = categoryItems.any { it.group == folder && it.sensitive },
                    ),
                    isFolder = true,
                    folderSize = size,
                )
            }
        }
        // The frequent row is resolved by FrequentRow, optionally following
        // a session order passed in by the caller.
        val frequent = FrequentRow.resolve(entityItems, usage, wantedCategories, frequentSessionOrder)
        // Ranking applies only to the base-layer tiles; the frequent row is drawn from all items
        // of the entity, not just the selected tab.
        val tiles = FieldAffinity.rank(baseTiles, wantedCategories) { it.item }
        // sessionIds carries the ids of the frequent tiles in the same order as frequentTiles.
        return KeyboardUiState(
            surface = Surface.Vault,
            tabs = tabs,
            selectedTab = tab,
            tiles = tiles,
            entities = entities,
            selectedEntity = entity,
            frequentTiles = frequent.map { tileFor(field, sensitiveUnlocked, it) },
            sendCapHit = sendCapHit,
            sessionIds = frequent.map { it.id },
        )
    }
}
