package app.garlerex.keyboard.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garlerex.keyboard.domain.DeviceEntitlements
import app.garlerex.keyboard.domain.InsertMode
import app.garlerex.keyboard.domain.KeyboardTab
import app.garlerex.keyboard.domain.TileLabeling
import app.garlerex.keyboard.ime.DashboardPane
import app.garlerex.keyboard.ime.DashboardUiState
import app.garlerex.keyboard.ime.DayPanelState
import app.garlerex.keyboard.ime.KeyboardUiState
import app.garlerex.keyboard.ime.TileUi
import app.garlerex.keyboard.ui.components.VaultTileText
import app.garlerex.keyboard.ui.keyboard.KeyboardFeedback
import app.garlerex.keyboard.ui.keyboard.rememberKeyboardFeedback
import androidx.compose.foundation.lazy.grid.LazyGridItemScope

/** The keyboard's colours: a dark board so it sits apart from the app it types into. */
data class KbPalette(val background: Color, val tile: Color, val text: Color, val textDim: Color) {
    companion object {
        val Default = KbPalette(Palette.Background, Palette.Tile, Palette.Text, Palette.TextDim)
    }
}

/**
 * The keyboard's whole input view: it paints [state] and the dashboard and day panels, and reports
 * every tap back to the service, which owns all state.
 */
@Composable
fun KeyboardScreen(
    state: KeyboardUiState,
    onTabSelected: (KeyboardTab) -> Unit,
    onTileTapped: (TileUi) -> Unit,
    onGlobe: () -> Unit,
    strings: KeyboardStrings,
    onEntitySelected: (String) -> Unit,
    onSearchToggle: () -> Unit,
    onSearchKey: (Char) -> Unit,
    onSearchBackspace: () -> Unit,
    onSearchClose: () -> Unit,
    onGroupBack: () -> Unit,
    onGroupFormatToggle: () -> Unit,
    onUnlock: () -> Unit,
    onRemoveExamples: () -> Unit,
    dashboard: DashboardUiState,
    onDashboardOpen: () -> Unit,
    onDashboardClose: () -> Unit,
    onDashboardPaneSelected: (DashboardPane) -> Unit,
    onDashboardLockToggle: () -> Unit,
    onGiftInvite: () -> Unit,
    onGiftCopyLink: () -> Unit,
    onGiftSuggestTap: () -> Unit,
    onBackspace: () -> Unit,
    calendarConnected: Boolean,
    openingsConnected: Boolean,
    onCalendarKey: () -> Unit,
    onOpeningsKey: () -> Unit,
    calendar: DayPanelState,
    onCalendarClose: () -> Unit,
    onCalendarDaySelected: (Int) -> Unit,
    onCalendarWeekSelected: () -> Unit,
    openings: DayPanelState,
    onOpeningsClose: () -> Unit,
    onOpeningsDaySelected: (Int) -> Unit,
    onOpeningsWeekSelected: () -> Unit,
) {
    val pal = KbPalette.Default
    val feedback = rememberKeyboardFeedback()
    val context = LocalContext.current
    Column(
        Modifier.fillMaxWidth().background(pal.background).padding(6.dp).heightIn(min = 220.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        when {
            dashboard.active -> DashboardPanel(
                dashboard, pal, feedback, onDashboardClose, onDashboardPaneSelected, onDashboardLockToggle,
                onGiftInvite, onGiftCopyLink,
            )
            calendar.active -> DayPanel(
                strings.calendarTitle, strings.calendarFooter, strings.calendarStale, strings.wholeWeek,
                calendar, calendarConnected, pal, onCalendarClose, onCalendarDaySelected, onCalendarWeekSelected,
            )
            openings.active -> DayPanel(
                openings.businessName ?: "Openings", strings.openingsFooter, strings.openingsStale, strings.wholeWeek,
                openings, openingsConnected, pal, onOpeningsClose, onOpeningsDaySelected, onOpeningsWeekSelected,
            )
            else -> {
                TopKeys(state, pal, onSearchToggle, onDashboardOpen, onCalendarKey, onOpeningsKey)
                when (state.surface) {
                    KeyboardUiState.Surface.Locked -> Notice(strings.lockedTitle, strings.lockedBody, strings.lockedAction, pal, onUnlock)
                    KeyboardUiState.Surface.Empty -> Notice(strings.emptyTitle, strings.emptyBody, null, pal) {}
                    KeyboardUiState.Surface.PasswordField -> Notice(strings.passwordTitle, strings.passwordBody, null, pal) {}
                    KeyboardUiState.Surface.Vault -> VaultSurface(
                        state, strings, pal, feedback, onTabSelected, onTileTapped, onEntitySelected, onSearchKey,
                        onSearchBackspace, onSearchClose, onGroupBack, onGroupFormatToggle, onRemoveExamples,
                        onGiftSuggestTap, { DeviceEntitlements.showPaywall(context, DeviceEntitlements.PaywallReason.Sends) },
                    )
                }
                BottomKeys(state, strings, pal, feedback, onGlobe, onBackspace)
            }
        }
    }
}

@Composable
private fun Key(label: String, pal: KbPalette, modifier: Modifier = Modifier, selected: Boolean = false, onClick: () -> Unit) {
    Text(
        text = label,
        color = if (selected) pal.background else pal.text,
        fontSize = 13.sp,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) pal.text else pal.tile)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
    )
}

@Composable
private fun TopKeys(
    state: KeyboardUiState,
    pal: KbPalette,
    onSearchToggle: () -> Unit,
    onDashboardOpen: () -> Unit,
    onCalendarKey: () -> Unit,
    onOpeningsKey: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        if (state.surface == KeyboardUiState.Surface.Vault) Key("Search", pal, selected = state.searchActive, onClick = onSearchToggle)
        Key("Calendar", pal, onClick = onCalendarKey)
        Key("Openings", pal, onClick = onOpeningsKey)
        Key("Stats", pal, onClick = onDashboardOpen)
    }
}

@Composable
private fun Notice(title: String, body: String, action: String?, pal: KbPalette, onAction: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = pal.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(body, color = pal.textDim, fontSize = 13.sp)
        if (action != null) Key(action, pal, selected = true, onClick = onAction)
    }
}

@Composable
private fun VaultSurface(
    state: KeyboardUiState,
    strings: KeyboardStrings,
    pal: KbPalette,
    feedback: KeyboardFeedback,
    onTabSelected: (KeyboardTab) -> Unit,
    onTileTapped: (TileUi) -> Unit,
    onEntitySelected: (String) -> Unit,
    onSearchKey: (Char) -> Unit,
    onSearchBackspace: () -> Unit,
    onSearchClose: () -> Unit,
    onGroupBack: () -> Unit,
    onGroupFormatToggle: () -> Unit,
    onRemoveExamples: () -> Unit,
    onGiftSuggestTap: () -> Unit,
    onGoPro: () -> Unit,
) {
    if (state.entities.size > 1) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(state.entities) { entity ->
                Key(entity, pal, selected = entity == state.selectedEntity) { feedback.selection(); onEntitySelected(entity) }
            }
        }
    }
    val group = state.openFolderId
    when {
        state.searchActive -> SearchBar(state.searchText, strings, pal, onSearchKey, onSearchBackspace, onSearchClose)
        group != null -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Key("‹ Back", pal, onClick = onGroupBack)
            Text(group, color = pal.text, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Key("Values only", pal, selected = state.openFolderValuesOnly, onClick = onGroupFormatToggle)
        }
        else -> LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            items(
                count = state.tabs.size,
                key = VaultSurfaceTabKeyItem({ it.name }, state.tabs),
                contentType = VaultSurfaceTabContentTypeItem({ "tab" }, state.tabs),
                itemContent = { VaultSurfaceTabItem(state.tabs, state, strings, pal, feedback, onTabSelected, it) },
            )
        }
    }
    if (state.examplesShown) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(strings.examplesHeader, color = pal.textDim, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Key(strings.examplesRemove, pal, onClick = onRemoveExamples)
        }
    }
    if (state.showGiftSuggestions) Key("Gift Relay to whoever you just sent that to", pal, selected = true, onClick = onGiftSuggestTap)
    if (state.sendCapHit) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(strings.goProStripTitle, color = pal.text, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Key(strings.goProButton, pal, selected = true, onClick = onGoPro)
        }
    }
    if (state.frequentTiles.isNotEmpty() && !state.searchActive && group == null) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(
                count = state.frequentTiles.size,
                key = FrequentRowKeyItem({ "frequent:" + it.item.id }, state.frequentTiles),
                contentType = FrequentRowContentTypeItem({ "frequent" }, state.frequentTiles),
                itemContent = { FrequentRowItem(state.frequentTiles, pal, feedback, onTileTapped, it) },
            )
        }
    }
    if (state.tiles.isEmpty() && state.searchActive) {
        Text(strings.searchNoMatches, color = pal.textDim, fontSize = 13.sp, modifier = Modifier.padding(8.dp))
    }
    LazyVerticalGrid(GridCells.Fixed(2), Modifier.fillMaxWidth().height(180.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items(
            count = state.tiles.size,
            key = VaultSurfaceTileKeyItem({ it.item.id }, state.tiles),
            span = VaultSurfaceTileSpan({ _, _ -> GridItemSpan(1) }, state.tiles),
            contentType = VaultSurfaceTileContentType(VaultSurfaceTileNullDefault, state.tiles),
            itemContent = { VaultSurfaceTileItem(state.tiles, strings, feedback, onTileTapped, it) },
        )
    }
}

@Composable
private fun SearchBar(
    text: String,
    strings: KeyboardStrings,
    pal: KbPalette,
    onSearchKey: (Char) -> Unit,
    onSearchBackspace: () -> Unit,
    onSearchClose: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text.ifEmpty { strings.searchPlaceholder },
            color = if (text.isEmpty()) pal.textDim else pal.text,
            modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(pal.tile).padding(8.dp),
        )
        Key("⌫", pal, onClick = onSearchBackspace)
        Key("Done", pal, onClick = onSearchClose)
    }
    for (row in listOf("qwertyuiop", "asdfghjkl", "zxcvbnm ")) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            for (c in row) {
                Text(
                    if (c == ' ') "space" else c.toString(),
                    color = pal.text,
                    fontSize = 14.sp,
                    modifier = Modifier.weight(if (c == ' ') 3f else 1f).clip(RoundedCornerShape(6.dp))
                        .background(pal.tile).clickable { onSearchKey(c) }.padding(vertical = 8.dp, horizontal = 2.dp),
                )
            }
        }
    }
}

@Composable
private fun BottomKeys(
    state: KeyboardUiState,
    strings: KeyboardStrings,
    pal: KbPalette,
    feedback: KeyboardFeedback,
    onGlobe: () -> Unit,
    onBackspace: () -> Unit,
) {
    val pressed = remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        if (state.canSwitchKeyboard) Key("🌐", pal, Modifier.semantics { contentDescription = strings.globe }, onClick = onGlobe)
        Spacer(Modifier.weight(1f))
        Text(
            "⌫",
            color = pal.text,
            fontSize = 16.sp,
            modifier = Modifier
                .scale(if (pressed.value) 0.92f else 1f)
                .clip(RoundedCornerShape(8.dp))
                .background(pal.tile)
                .pointerInput(onBackspace) {
                    detectTapGestures(onPress = BackspacePressGesture(pressed), onTap = { feedback.impact(); onBackspace() })
                }
                .semantics { onClick { feedback.impact(); onBackspace(); true } }
                .padding(horizontal = 18.dp, vertical = 8.dp),
        )
    }
}

@Composable
private fun DayPanel(
    title: String,
    footer: String,
    staleText: String,
    wholeWeek: String,
    panel: DayPanelState,
    connected: Boolean,
    pal: KbPalette,
    onClose: () -> Unit,
    onDaySelected: (Int) -> Unit,
    onWeekSelected: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = pal.text, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Key("Close", pal, onClick = onClose)
    }
    if (!connected) {
        Text("Nothing connected yet. Connect one in the Relay app's settings.", color = pal.textDim, fontSize = 13.sp)
        return
    }
    if (panel.stale) Text(staleText, color = Color(0xFFFFB020), fontSize = 12.sp)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(panel.chips) { chip -> Key(chip.label, pal) { onDaySelected(chip.dayOffset) } }
        item { Key(wholeWeek, pal, selected = true, onClick = onWeekSelected) }
    }
    Text(footer, color = pal.textDim, fontSize = 11.sp)
}

@Composable
private fun DashboardPanel(
    dashboard: DashboardUiState,
    pal: KbPalette,
    feedback: KeyboardFeedback,
    onClose: () -> Unit,
    onPaneSelected: (DashboardPane) -> Unit,
    onLockToggle: () -> Unit,
    onGiftInvite: () -> Unit,
    onGiftCopyLink: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        DashboardPane.entries.forEach { pane ->
            Key(pane.name, pal, selected = pane == dashboard.pane) { feedback.selection(); onPaneSelected(pane) }
        }
        Spacer(Modifier.weight(1f))
        Key("Close", pal, onClick = onClose)
    }
    when (dashboard.pane) {
        DashboardPane.Stats -> {
            Text("${dashboard.stats.charsSaved} keystrokes saved", color = pal.text)
            Text("${dashboard.stats.detailsFilled} details filled", color = pal.text)
            Text("${dashboard.stats.documentsSent} documents sent", color = pal.text)
        }
        DashboardPane.Gift -> {
            Text(dashboard.giftedBy, color = pal.textDim, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Key("Send invite", pal, selected = true, onClick = onGiftInvite)
                Key("Copy link", pal, onClick = onGiftCopyLink)
            }
        }
        DashboardPane.Prefs -> {
            Text(if (dashboard.prefs.vaultUnlocked) "Vault unlocked" else "Vault locked", color = pal.text)
            Text("${dashboard.prefs.itemCount} items · ${dashboard.prefs.peopleCount} people", color = pal.textDim)
            Key(if (dashboard.prefs.vaultUnlocked) "Lock now" else "Unlock", pal, selected = true, onClick = onLockToggle)
        }
    }
}

/** One vault tile: its title, a badge for how it goes out, and the size of a group. */
@Composable
internal fun Tile(ui: TileUi, strings: KeyboardStrings, feedback: KeyboardFeedback, onClick: () -> Unit) {
    val pal = KbPalette.Default
    val enabled = ui.mode != InsertMode.Blocked
    val badge = strings.badge(TileLabeling.badge(ui.item, ui.mode))
    val sub = when {
        ui.isGroupHeader -> "${ui.groupSize} items"
        ui.isExample -> strings.exampleBadge
        else -> badge
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(pal.tile.copy(alpha = if (enabled) 1f else 0.4f))
            .clickable(enabled = enabled) { tileHaptic(ui, feedback); onClick() }
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Text(
            (if (ui.sensitiveLocked) "🔒 " else "") + VaultTileText.tileTitle(ui.item).removePrefix("🔒 "),
            color = pal.text, fontSize = 13.sp, maxLines = 1,
        )
        if (sub.isNotEmpty()) Text(sub, color = pal.textDim, fontSize = 10.sp, maxLines = 1)
    }
}

/** A blocked or locked tile warns, a group opens with a tick, anything else taps like a key. */
internal fun tileHaptic(tile: TileUi, feedback: KeyboardFeedback) {
    when {
        tile.mode == InsertMode.Blocked -> feedback.error()
        tile.sensitiveLocked -> feedback.warning()
        tile.isGroupHeader -> feedback.selection()
        else -> feedback.impact()
    }
}

/**
 * Colours swap when selected: the text takes the background colour and the pill is filled with
 * the text colour.
 */
@Composable
private fun VaultSurfaceTabItem(
    items: List<KeyboardTab>,
    state: KeyboardUiState,
    strings: KeyboardStrings,
    pal: KbPalette,
    feedback: KeyboardFeedback,
    onTabSelected: (KeyboardTab) -> Unit,
    index: Int,
) {
    val tab = items[index]
    // The match uses equality with state.selectedTab, so every equal entry in items is
    // highlighted. When none match, no pill is filled.
    val selected = tab == state.selectedTab
    // Keyed on feedback, callback and tab, so the handler is rebuilt only when one of them
    // changes. Changing the selected state alone keeps the same handler.
    val onClick = remember(feedback, onTabSelected, tab) {
        VaultSurfaceTabTap(feedback = feedback, onTabSelected = onTabSelected, tab = tab)
    }
    // Selected tab is drawn as a slightly enlarged filled pill.
    Text(
        text = strings.tab(tab),
        color = if (selected) pal.background else pal.textDim,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        fontSize = 13.sp,
        modifier = Modifier
            .scale(if (selected) 1.08f else 1f)
            .clip(RoundedCornerShape(50))
            .background(if (selected) pal.text else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    )
}

private class VaultSurfaceTabTap(
    private val feedback: KeyboardFeedback,
    private val onTabSelected: (KeyboardTab) -> Unit,
    private val tab: KeyboardTab,
) : () -> Unit {
    /**
     * The selection haptic fires before the tab change is reported.
     */
    override fun invoke() {
        feedback.selection()
        onTabSelected(tab)
    }
}

private class VaultSurfaceTabKeyItem(
    private val key: (KeyboardTab) -> Any,
    private val items: List<KeyboardTab>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of falling back to a key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

private class VaultSurfaceTabContentTypeItem(
    private val contentType: (KeyboardTab) -> Any,
    private val items: List<KeyboardTab>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before contentType is called.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}

private object VaultSurfaceTabNullDefault : (Any?) -> Nothing? {
    /**
     * Maps every item to null; as an object, one instance is shared by all uses.
     */
    override fun invoke(item: Any?): Nothing? = null
}

private class VaultSurfaceTileKeyItem(
    private val key: (TileUi) -> Any,
    private val items: List<TileUi>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of falling back to a key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

private object VaultSurfaceTileNullDefault : (Any?) -> Nothing? {
    /**
     * Maps every item to null; as an object, one instance is shared by all uses.
     */
    override fun invoke(item: Any?): Nothing? = null
}

private class VaultSurfaceTileTap(
    private val onTileTapped: (TileUi) -> Unit,
    private val tile: TileUi,
) : () -> Unit {
    /**
     * Forwards the tap without any haptic, unlike taps on frequent-row tiles.
     */
    override fun invoke() {
        onTileTapped(tile)
    }
}

@Composable
private fun FrequentRowItem(
    items: List<TileUi>,
    pal: KbPalette,
    feedback: KeyboardFeedback,
    onTileTapped: (TileUi) -> Unit,
    index: Int,
) {
    val ui = items[index]
    // Blocked tiles stay in the row but are dimmed to 0.4 alpha and their clicks are disabled.
    val enabled = ui.mode != InsertMode.Blocked
    // Sensitive items get a lock prefix; every other label is the plain tile text.
    val label = (if (TileLabeling.isSensitive(ui.item)) "🔒 " else "") + TileLabeling.tileText(ui.item)
    // Keyed on the tile, feedback and callback, so the click handler is rebuilt only when one
    // of them changes.
    val onClick = remember(ui, feedback, onTileTapped) {
        FrequentRowTileTap(tile = ui, feedback = feedback, onTileTapped = onTileTapped)
    }
    Text(
        text = label,
        color = pal.text,
        fontSize = 13.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(pal.tile.copy(alpha = if (enabled) 1f else 0.4f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
    )
}

private class FrequentRowTileTap(
    private val tile: TileUi,
    private val feedback: KeyboardFeedback,
    private val onTileTapped: (TileUi) -> Unit,
) : () -> Unit {
    /**
     * Haptic runs before onTileTapped, so it has already fired even if the callback throws.
     */
    override fun invoke() {
        tileHaptic(tile, feedback)
        onTileTapped(tile)
    }
}

private class FrequentRowKeyItem(
    private val key: (TileUi) -> Any,
    private val items: List<TileUi>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of falling back to a key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

private class FrequentRowContentTypeItem(
    private val contentType: (TileUi) -> Any,
    private val items: List<TileUi>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before contentType is called.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}

/**
 * Maps every item to null; as an object, one instance is shared by all uses.
 */
private object FrequentRowNullDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

private class BackspacePressGesture(
    private val pressed: MutableState<Boolean>,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        pressed.value = true
        // The finally clears pressed on release and also when awaitRelease throws on cancel, so
        // the key never stays held.
        try {
            scope.awaitRelease()
        } finally {
            pressed.value = false
        }
    }
}

@Composable
internal fun VaultSurfaceTileItem(
    items: List<TileUi>,
    strings: KeyboardStrings,
    feedback: KeyboardFeedback,
    onTileTapped: (TileUi) -> Unit,
    index: Int,
) {
    val ui = items[index]
    // Tap callback is kept across recompositions until the handler or the tile changes.
    val onTap = remember(onTileTapped, ui) { { onTileTapped(ui) } }
    Tile(ui, strings, feedback, onTap)
}
