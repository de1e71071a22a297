/*
 * An Android input method that shows vault items, calendar availability and openings as tiles and
 * inserts the chosen one into the focused field. Most user actions change a few private selection
 * fields (tab, entity, group, search, panel flags) and then call recompute. recompute passes those
 * fields, the repository contents and the field description to KeyboardPresenter, then stores the
 * result in Compose state that the ComposeView reads. Tile taps pass entitlement and sensitivity
 * checks before ItemInserter commits, copies or shares the item, and example tiles resolve through
 * a wrapping repository. The dashboard, calendar and openings panels each have an active flag and
 * a derived state that is rebuilt at the end of recompute. The outbox is wiped whenever the input
 * view finishes or the service is destroyed.
 */
package app.garlerex.keyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import app.garlerex.keyboard.data.AppStats
import app.garlerex.keyboard.data.DemoPrefs
import app.garlerex.keyboard.data.ExampleFileFactory
import app.garlerex.keyboard.data.ExamplesPrefs
import app.garlerex.keyboard.data.FakeVaultRepository
import app.garlerex.keyboard.data.FunnelPrefs
import app.garlerex.keyboard.data.RealVaultRepository
import app.garlerex.keyboard.data.SampleFileFactory
import app.garlerex.keyboard.data.UsageTracker
import app.garlerex.keyboard.data.VaultRepository
import app.garlerex.keyboard.data.VaultSession
import app.garlerex.keyboard.domain.DeviceEntitlements
import app.garlerex.keyboard.domain.ExampleTiles
import app.garlerex.keyboard.domain.FieldContext
import app.garlerex.keyboard.domain.InsertCapability
import app.garlerex.keyboard.domain.KeyboardTab
import app.garlerex.keyboard.domain.PasswordFieldPolicy
import app.garlerex.keyboard.domain.UnlockPolicy
import app.garlerex.keyboard.domain.UnlockState
import app.garlerex.keyboard.ime.AvailabilitySource
import app.garlerex.keyboard.ime.BiometricAuthActivity
import app.garlerex.keyboard.ime.DashboardPane
import app.garlerex.keyboard.ime.DashboardPrefs
import app.garlerex.keyboard.ime.DashboardPresenter
import app.garlerex.keyboard.ime.DashboardStats
import app.garlerex.keyboard.ime.DashboardUiState
import app.garlerex.keyboard.ime.DayPanelState
import app.garlerex.keyboard.ime.EditorInfoReader
import app.garlerex.keyboard.ime.GiftReferral
import app.garlerex.keyboard.ime.InsertResult
import app.garlerex.keyboard.ime.IntentShareHandoff
import app.garlerex.keyboard.ime.ItemInserter
import app.garlerex.keyboard.ime.KeyboardPresenter
import app.garlerex.keyboard.ime.KeyboardUiState
import app.garlerex.keyboard.ime.OpeningsSource
import app.garlerex.keyboard.ime.SharedPrefsAvailabilitySource
import app.garlerex.keyboard.ime.SharedPrefsOpeningsSource
import app.garlerex.keyboard.ime.TileUi
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.ui.ImeComposeHost
import app.garlerex.keyboard.ui.KeyboardScreen
import app.garlerex.keyboard.ui.KeyboardStrings
import app.garlerex.keyboard.ui.SensitiveWindowPrefs

/**
 * Relay keyboard - IME host. It feeds a [FieldContext] and a repository
 * into [KeyboardPresenter] and renders the [KeyboardUiState] that comes back.
 */
class VaultKeyboardService : InputMethodService() {

    /**
     * Constants shared by the service; the gift window is compared against the time since
     * lastDocumentSendAt.
     */
    private companion object {
        /** Debug switch: when true the keyboard reads the offline demo repository instead of the real vault. */
        const val USE_FAKE_VAULT = false

        /** How long after a document send the gift suggestion stays visible. */
        const val GIFT_SUGGEST_WINDOW_MILLIS = 120_000L
    }

    private val sampleFiles: SampleFileFactory by lazy { SampleFileFactory(this) }
    /**
     * Built only on first access, and repo touches it only when USE_FAKE_VAULT is true, so in that
     * case sampleFiles is never created either.
     */
    private val demoRepo: VaultRepository by lazy {
        FakeVaultRepository(
            fileResolver = { sampleFiles.materialize(it) },
            personaProvider = { DemoPrefs.persona(this) },
        )
    }
    private val realRepo: VaultRepository by lazy { RealVaultRepository(this) }
    /**
     * Resolved on every access; because the switch is a compile-time constant, only one of the two
     * lazy repositories is ever built.
     */
    internal val repo: VaultRepository
        get() = if (USE_FAKE_VAULT) demoRepo else realRepo
    internal val exampleFiles: ExampleFileFactory by lazy { ExampleFileFactory(this) }

    // Example tiles materialize from bundled example files; everything else goes to the vault.
    private val routingRepo: VaultRepository by lazy {
        // Items and the session token pass straight through to repo; only file materialization
        // forks on the example id, so the inserter sees one repository for both kinds of tile.
        object : VaultRepository {
            override fun items() = repo.items()

            override fun sessionToken() = repo.sessionToken()

            override fun materializeFile(item: VaultItem) =
                if (ExampleTiles.isExampleId(item.id)) exampleFiles.materialize(item) else repo.materializeFile(item)
        }
    }
    /**
     * Gets routingRepo rather than repo, which is what lets example tiles produce files from the
     * bundled examples.
     */
    private val inserter: ItemInserter by lazy { ItemInserter(this, routingRepo, IntentShareHandoff(this)) }
    private val strings: KeyboardStrings by lazy { KeyboardStrings.from(this) }
    private val usage: UsageTracker by lazy { UsageTracker(this) }

    /** Manages lifecycle / saved-state / viewmodel-store owners for the ImeWindow Compose root. */
    private val composeHost = ImeComposeHost()
    private val availabilitySource: AvailabilitySource by lazy { SharedPrefsAvailabilitySource(this) }
    private val openingsSource: OpeningsSource by lazy { SharedPrefsOpeningsSource(this) }

    /**
     * inputType 0 with editable false describes a non-editable field until onStartInputView reads
     * the real EditorInfo.
     */
    private var field: FieldContext = FieldContext(inputType = 0, editable = false)  // default until first input view starts
    // Which entity tab the user has selected; null until the user picks one.
    private var selectedEntity: String? = null
    private var selectedTab: KeyboardTab? = null
    private var openGroup: String? = null
    private var groupValuesOnly = false
    /**
     * Null means the frequent-tile order has not been captured yet; recompute fills it once and
     * several paths reset it to null so it is captured again.
     */
    private var frequentSessionOrder: List<String>? = null
    /**
     * Epoch millis of the last counted image or PDF send; giftSuggestActive measures the gift
     * window from it.
     */
    private var lastDocumentSendAt: Long? = null

    /**
     * Compose snapshot state: assigning a new value recomposes KeyboardScreen, and it shows the
     * Locked surface until the first recompute.
     */
    private var uiState by mutableStateOf(
        KeyboardUiState(surface = KeyboardUiState.Surface.Locked),
    )

    /**
     * Search flags are not given to the presenter; searchActive is copied onto its result and
     * searchQuery is passed in as a filter.
     */
    private var searchActive = false
    private var searchQuery = ""

    private var dashboardActive = false
    private var dashboardPane = DashboardPane.Stats
    /**
     * Each panel pairs a plain active flag with Compose state that the matching recompute function
     * rebuilds from that flag.
     */
    private var dashboardState by mutableStateOf(DashboardUiState())
    private var calendarActive = false
    private var calendarState by mutableStateOf(DayPanelState())
    private var openingsActive = false
    private var openingsState by mutableStateOf(DayPanelState())

    override fun onCreateInputView(): View {
        // IME windows have no Activity ancestor, so the Compose owners are
        // attached to the window's decor view explicitly.
        return ComposeView(this).also { composeView ->
            composeHost.attachTo(composeView)
            // The decor view can be null before the window exists, in which case owner attachment
            // is skipped here and redone in onStartInputView.
            window?.window?.decorView?.let(composeHost::attachOwnersTo)
            composeHost.onResume()

            // The content reads uiState, dashboardState, calendarState and openingsState, so each
            // reassignment of those properties recomposes the screen. The arguments are
            // positional, so their order has to match KeyboardScreen's parameter list.
            composeView.setContent {
                KeyboardScreen(
                    uiState,
                    { tab ->
                        selectedTab = tab
                        // Switching tab leaves any open group so the new tab starts at its top
                        // level.
                        openGroup = null
                        recompute()
                    },
                    ::onTileTapped,
                    { switchToNextKeyboard() },
                    strings,
                    { entity ->
                        selectedEntity = entity
                        // A new entity clears the tab, group and frequent order, so the next
                        // recompute captures a fresh order for that entity.
                        selectedTab = null
                        openGroup = null
                        frequentSessionOrder = null
                        recompute()
                    },
                    ::onSearchToggle,
                    ::onSearchKey,
                    ::onSearchBackspace,
                    ::onSearchClose,
                    ::onGroupBack,
                    ::onGroupFormatToggle,
                    ::requestUnlock,
                    ::onRemoveExamples,
                    dashboardState,
                    ::onDashboardOpen,
                    ::onDashboardClose,
                    ::onDashboardPaneSelected,
                    ::onDashboardLockToggle,
                    ::onGiftInvite,
                    ::onGiftCopyLink,
                    ::onGiftSuggestTap,
                    ::onBackspace,
                    availabilitySource.connected(),
                    openingsSource.connected(),
                    ::onCalendarKey,
                    ::onOpeningsKey,
                    calendarState,
                    ::onCalendarClose,
                    ::onCalendarDaySelected,
                    ::onCalendarWeekSelected,
                    openingsState,
                    ::onOpeningsClose,
                    ::onOpeningsDaySelected,
                    ::onOpeningsWeekSelected,
                )
            }
        }
    }

    /**
     * Launches [BiometricAuthActivity] so the user can authenticate and unlock
     * the vault for this session.
     */
    internal fun requestUnlock() {
        // The false flag is the only difference from requestSensitiveUnlock. NEW_TASK is required
        // to start an activity from a service context, and runCatching drops any launch exception
        // without feedback.
        val intent = BiometricAuthActivity.intent(this, false).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        runCatching { startActivity(intent) }
    }

    /** Same as [requestUnlock], but for unlocking sensitive items. */
    private fun requestSensitiveUnlock() {
        val intent = BiometricAuthActivity.intent(this, true).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        runCatching { startActivity(intent) }
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Re-attach owners before any other recompose.
        window?.window?.decorView?.let(composeHost::attachOwnersTo)
        composeHost.onResume()

        // hasConnection records whether an InputConnection exists right now, since EditorInfo
        // alone does not say so.
        field = EditorInfoReader.read(info, hasConnection = currentInputConnection != null)
        // restarting is true when the same field restarts, and then the current tab, search and
        // group are kept; selectedEntity is never reset here, so the entity choice carries across
        // fields.
        if (!restarting) {
            // Fresh focus into a field - reset the tab, search and group
            // state so the user starts from the entity tabs each time.
            selectedTab = null
            searchActive = false
            searchQuery = ""
            openGroup = null
            groupValuesOnly = false
            frequentSessionOrder = null
        }
        recompute()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        // An unsent document never outlives the field: wipe the private
        // outbox on focus-leave.
        inserter.wipeOutbox()
        // Cleared so the next field captures a new frequent order instead of reusing this one.
        frequentSessionOrder = null
    }

    override fun onDestroy() {
        // The outbox is wiped before the Compose host is torn down and before super.onDestroy.
        inserter.wipeOutbox()
        composeHost.onDestroy()
        super.onDestroy()
    }

    /** Recompute the UI state from current inputs. */
    private fun recompute() {
        // The arguments are positional. The entitlement is passed negated, so true means the send
        // cap is reached, and the sensitive window is queried with true.
        val base = KeyboardPresenter.present(
            repo.items(),
            repo.sessionToken(),
            field,
            selectedTab,
            System.currentTimeMillis(),
            selectedEntity,
            usage.counts(),
            searchQuery,
            openGroup,
            groupValuesOnly,
            !DeviceEntitlements.canSend(this),
            ExamplesPrefs.removed(this),
            frequentSessionOrder,
            SensitiveWindowPrefs.isUnlocked(this, true),
        )
        // Overlays the values only the service knows: search visibility, whether the globe key is
        // offered, and the gift window.
        uiState = base.copy(
            searchActive = searchActive,
            canSwitchKeyboard = canSwitchKeyboard(),
            showGiftSuggestions = giftSuggestActive(),
        )
        // Capture the frequent order once per session so the tiles don't
        // reshuffle while the keyboard is in use.
        if (frequentSessionOrder == null && uiState.sessionIds.isNotEmpty()) {
            frequentSessionOrder = uiState.sessionIds
        }
        // The panels are rebuilt after the main state on every recompute, so opening or closing
        // any panel refreshes all three.
        recomputeDashboard()
        recomputeCalendarPanel()
        recomputeOpeningsPanel()
    }

    internal fun onDashboardOpen() {
        dashboardActive = true
        recomputeDashboard()
    }

    internal fun onDashboardClose() {
        dashboardActive = false
        recomputeDashboard()
    }

    internal fun onDashboardPaneSelected(tapped: DashboardPane) {
        // DashboardPresenter decides from the current pane and the tapped one which pane is shown
        // next.
        dashboardPane = DashboardPresenter.togglePane(dashboardPane, tapped)
        recomputeDashboard()
    }

    /** Locks the vault when a session is open, otherwise asks for an unlock. */
    internal fun onDashboardLockToggle() {
        // A non-null token clears the session and triggers a full recompute so the tiles show as
        // locked. Otherwise the unlock activity is launched and the UI refreshes on a later
        // recompute.
        if (VaultSession.token != null) {
            VaultSession.clear()
            recompute()
            return
        }
        requestUnlock()
    }

    internal fun onGiftInvite() {
        // The invite text is committed into the host field, then the dashboard closes.
        insertLiteralText(GiftReferral.inviteMessage(this))
        dashboardActive = false
        recomputeDashboard()
    }

    internal fun onGiftCopyLink() {
        val link = GiftReferral.link(this)
        // If the service lookup fails the cast yields null and nothing is copied, yet the toast
        // still appears.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard?.setPrimaryClip(ClipData.newPlainText("Relay invite", link))
        Toast.makeText(this, "Link copied: $link", Toast.LENGTH_SHORT).show()
    }

    internal fun onGiftSuggestTap() {
        // A full recompute runs afterwards, not just a dashboard refresh.
        insertLiteralText(GiftReferral.suggestionMessage(this))
        recompute()
    }

    private fun dashboardStats(): DashboardStats {
        // Read-only on-device rollup - the presenter only formats it.
        val s = AppStats.compute(this, repo.items())
        return DashboardStats(s.charsSaved, s.inserts, s.docsSent)
    }

    private fun dashboardPrefs(): DashboardPrefs {
        val items = repo.items()
        // Unlocked comes from UnlockPolicy with the current time rather than from the token being
        // non-null, so an expired token counts as locked here.
        val unlocked = UnlockPolicy.state(repo.sessionToken(), System.currentTimeMillis()) ==
            UnlockState.Unlocked
        return DashboardPrefs(
            unlocked,
            items.size,
            items.map { it.entity }.distinct().size,
        )
    }

    private fun recomputeDashboard() {
        dashboardState = DashboardPresenter.present(
            dashboardActive,
            dashboardPane,
            dashboardStats(),
            dashboardPrefs(),
            giftedBy = GiftReferral.giftedByLabel(this),
        )
    }

    internal fun onRemoveExamples() {
        // Stored in preferences, so the example tiles stay removed across sessions.
        ExamplesPrefs.setRemoved(this, true)
        recompute()
    }

    internal fun onTileTapped(tile: TileUi) {
        // A group header does not insert anything: it opens the group in its default format and
        // closes search.
        if (tile.isGroupHeader) {
            openGroup = tile.item.group
            groupValuesOnly = false
            searchActive = false
            searchQuery = ""
            recompute()
            return
        }
        // Locked sensitive tiles stop here with a hint and the sensitive unlock flow; nothing is
        // inserted or counted.
        if (tile.sensitiveLocked) {
            Toast.makeText(this, strings.sensitiveUnlockToInsert, Toast.LENGTH_SHORT).show()
            requestSensitiveUnlock()
            return
        }
        // Read the live field again: the host may have changed it since the input view started.
        val liveField = EditorInfoReader.read(currentInputEditorInfo, hasConnection = currentInputConnection != null)
        // The insert mode depends on both the item and the field it goes into.
        val mode = InsertCapability.resolve(tile.item, liveField)
        val example = tile.isExample
        // Example tiles skip the weekly cap and are never registered as sends.
        if (!example && !DeviceEntitlements.canSend(this)) {
            val resetText = DeviceEntitlements.sendsResetText(this)
            Toast.makeText(this, DeviceEntitlements.weeklyCapMessage(resetText), Toast.LENGTH_LONG).show()
            recompute()
            return
        }
        val result = inserter.insert(tile.item, mode, currentInputConnection, currentInputEditorInfo)
        // Blocked and Failed only show a message. Every other result registers a send for a
        // non-example tile.
        when (result) {
            InsertResult.Blocked ->
                Toast.makeText(this, "Locked. Unlock in the Relay app to send sensitive items.", Toast.LENGTH_SHORT)
                    .show()
            InsertResult.Failed ->
                Toast.makeText(this, "Couldn't insert that here. Try long-press and Paste.", Toast.LENGTH_SHORT)
                    .show()
            else -> if (!example) DeviceEntitlements.registerSend(this)
        }
        // Only image and PDF tiles with one of the three success results start the gift window.
        if (!example && (tile.item.kind == VaultKind.Image || tile.item.kind == VaultKind.Pdf) &&
            (result == InsertResult.Inserted || result == InsertResult.CopiedToClipboard ||
                result == InsertResult.SharedViaCompanion)
        ) {
            lastDocumentSendAt = System.currentTimeMillis()
        }
        // Ids beginning with group-all: are not recorded, so they never feed the usage counts that
        // rank frequent tiles.
        if (!example && !tile.item.id.startsWith("group-all:")) {
            usage.record(tile.item.id)
        }
        // Runs on every path after the entitlement check, including Blocked and Failed.
        recompute()
    }

    internal fun onGroupBack() {
        openGroup = null
        groupValuesOnly = false
        recompute()
    }

    internal fun onGroupFormatToggle() {
        // Flips between the two formats of the open group; the presenter interprets the flag.
        groupValuesOnly = !groupValuesOnly
        recompute()
    }

    /** Deletes one character before the cursor. */
    internal fun onBackspace() {
        // Deletes one character before the cursor and none after it; it is a no-op with no
        // connection, and no recompute follows.
        currentInputConnection?.deleteSurroundingText(1, 0)
    }

    /**
     * Setting the flag and recomputing is what loads the day chips through recomputeCalendarPanel.
     */
    internal fun onCalendarKey() { calendarActive = true; recompute() }
    internal fun onCalendarClose() { calendarActive = false; recompute() }

    /** Day chip tap: paste that day's busy text into the host field. */
    internal fun onCalendarDaySelected(dayOffset: Int) {
        // Checks the field captured at input start, not a fresh read as onTileTapped does.
        if (PasswordFieldPolicy.isPasswordField(field)) {
            Toast.makeText(this, strings.passwordBody, Toast.LENGTH_SHORT).show()
            return
        }
        // A null text means that day's availability was not loaded, which gets a long message
        // instead of an insert.
        val text = availabilitySource.busyText(dayOffset, isWeek = false)
        if (text == null) {
            Toast.makeText(this, strings.calendarDayNotLoaded, Toast.LENGTH_LONG).show()
            return
        }
        insertAvailabilityText(text)
    }

    internal fun onCalendarWeekSelected() {
        if (PasswordFieldPolicy.isPasswordField(field)) {
            Toast.makeText(this, strings.passwordBody, Toast.LENGTH_SHORT).show()
            return
        }
        // For the week a null text returns with no message.
        val text = availabilitySource.busyText(dayOffset = null, isWeek = true) ?: return
        insertAvailabilityText(text)
    }

    /**
     * The text is committed first, then the funnel flags are set, and both panels close before
     * recompute.
     */
    private fun insertAvailabilityText(text: String) {
        insertLiteralText(text)
        // Record the first insert of any kind, and that an availability insert happened.
        FunnelPrefs.markFirstInsert(this)
        FunnelPrefs.markAvailabilityInsertFired(this)
        calendarActive = false
        dashboardActive = false
        recompute()
        // Stale data is still inserted; the warning comes after the insert.
        if (availabilitySource.isStale()) {
            Toast.makeText(this, strings.calendarStale, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Chips are only fetched while the panel is open; a closed panel is never stale.
     */
    private fun recomputeCalendarPanel() {
        calendarState = DayPanelState(
            active = calendarActive,
            chips = if (calendarActive) availabilitySource.dayChips() else emptyList(),
            stale = calendarActive && availabilitySource.isStale(),
        )
    }

    // Openings: inserts the connected calendar's open slots as text, the
    // same shape as availability above.

    internal fun onOpeningsKey() { openingsActive = true; recompute() }
    internal fun onOpeningsClose() { openingsActive = false; recompute() }

    /**
     * Mirrors the calendar handlers with the same password-field guard, but a null text returns
     * with no message for both day and week.
     */
    internal fun onOpeningsDaySelected(dayOffset: Int) {
        if (PasswordFieldPolicy.isPasswordField(field)) {
            Toast.makeText(this, strings.passwordBody, Toast.LENGTH_SHORT).show()
            return
        }
        insertOpeningsText(openingsSource.openingsText(dayOffset, isWeek = false) ?: return)
    }

    internal fun onOpeningsWeekSelected() {
        if (PasswordFieldPolicy.isPasswordField(field)) {
            Toast.makeText(this, strings.passwordBody, Toast.LENGTH_SHORT).show()
            return
        }
        insertOpeningsText(openingsSource.openingsText(dayOffset = null, isWeek = true) ?: return)
    }

    /**
     * Unlike insertAvailabilityText, only the first-insert funnel flag is set here.
     */
    private fun insertOpeningsText(text: String) {
        insertLiteralText(text)
        FunnelPrefs.markFirstInsert(this)
        openingsActive = false
        dashboardActive = false
        recompute()
        if (openingsSource.isStale()) {
            Toast.makeText(this, strings.openingsStale, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * businessName is read only while the panel is open and is null otherwise.
     */
    private fun recomputeOpeningsPanel() {
        openingsState = DayPanelState(
            active = openingsActive,
            chips = if (openingsActive) openingsSource.dayChips() else emptyList(),
            stale = openingsActive && openingsSource.isStale(),
            businessName = if (openingsActive) openingsSource.businessName() else null,
        )
    }

    /** Commits text directly into the focused field. */
    private fun insertLiteralText(text: String) {
        // A cursor position of 1 leaves the cursor just after the committed text; with no
        // connection nothing happens.
        currentInputConnection?.commitText(text, 1)
    }

    private fun canSwitchKeyboard(): Boolean {
        // Pre-28 always shows the globe; better a globe that sometimes
        // misbehaves than none at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true
        // A missing window token or InputMethodManager also defaults to showing the key.
        val token = window?.window?.attributes?.token ?: return true
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager ?: return true
        // On API 28 and later the system decides whether switching should be offered for this
        // window.
        return imm.shouldOfferSwitchingToNextInputMethod(token)
    }

    private fun giftSuggestActive(): Boolean {
        // With a send at time t, a recompute at t plus 119,999 ms shows the suggestion and one at
        // t plus 120,000 ms does not. The flag is only re-evaluated during recompute.
        val sentAt = lastDocumentSendAt ?: return false
        return System.currentTimeMillis() - sentAt < GIFT_SUGGEST_WINDOW_MILLIS
    }

    /**
     * Turning search off also clears the query so a reopened search starts empty.
     */
    internal fun onSearchToggle() { searchActive = !searchActive; if (!searchActive) searchQuery = ""; recompute() }

    internal fun onSearchKey(c: Char) {
        // Each key appends one character and filters again through recompute.
        searchQuery += c
        recompute()
    }

    internal fun onSearchBackspace() {
        // Backspace on an empty query is ignored, with no recompute.
        if (searchQuery.isNotEmpty()) {
            searchQuery = searchQuery.dropLast(1)
            recompute()
        }
    }

    internal fun onSearchClose() {
        searchActive = false
        searchQuery = ""
        recompute()
    }

    /**
     * Switch keyboards. API 28+ uses [switchToPreviousInputMethod]; earlier
     * versions use the last-IME mechanism, which needs the window token.
     * Either way, falls back to the system picker.
     */
    private fun switchToNextKeyboard() {
        // Fetched up front because the fallback picker needs it on every API level.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        // switchToPreviousInputMethod returns false when there's no previous,
        // and that's the signal to drop into the system picker instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The service method returns false when there is no previous input method, and control
            // falls through to the picker.
            if (switchToPreviousInputMethod()) return
        } else {
            val token = window?.window?.attributes?.token
            // The last-IME switch needs the window token; a null token or a false result falls
            // through to the picker.
            if (token != null && imm?.switchToLastInputMethod(token) == true) return
        }
        // Shown only when neither switch succeeded; a null manager leaves the tap with no effect.
        imm?.showInputMethodPicker()
    }
}
