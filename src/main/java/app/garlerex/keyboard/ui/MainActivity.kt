package app.garlerex.keyboard.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import app.garlerex.keyboard.data.DocumentIntake
import app.garlerex.keyboard.data.ScanIntakeSave
import app.garlerex.keyboard.ui.screens.ScanReviewSheet
import java.io.File
import android.net.Uri
import androidx.activity.enableEdgeToEdge
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.garlerex.keyboard.R
import app.garlerex.keyboard.data.AppStats
import app.garlerex.keyboard.domain.DeviceEntitlements
import app.garlerex.keyboard.ui.components.SensitiveGate
import app.garlerex.keyboard.ui.screens.OnResume
import app.garlerex.keyboard.data.KeyboardActivationState
import app.garlerex.keyboard.data.NudgeWorker
import app.garlerex.keyboard.data.VaultAppStore
import app.garlerex.keyboard.model.VaultCategory
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.ui.screens.HomeScreen
import app.garlerex.keyboard.ui.screens.ItemDetailScreen
import app.garlerex.keyboard.ui.screens.SettingsScreen
import app.garlerex.keyboard.ui.screens.VaultScreen
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.UUID
import java.util.concurrent.TimeUnit
import app.garlerex.keyboard.data.VaultSession
import app.garlerex.keyboard.domain.ExamplesCatalog
import app.garlerex.keyboard.ui.activation.AndroidSettingsWalkthrough
import app.garlerex.keyboard.ui.activation.ExampleChipRow
import app.garlerex.keyboard.ui.activation.PracticeContent
import app.garlerex.keyboard.ui.activation.PracticeMessage
import app.garlerex.keyboard.ui.activation.toPracticeContent
import app.garlerex.keyboard.ui.components.OutlinePillButton
import app.garlerex.keyboard.ui.components.PillButton
import app.garlerex.keyboard.ui.screens.FirstLaunchTrustContent
import app.garlerex.keyboard.ui.theme.RelayAppTheme
import app.garlerex.keyboard.ui.theme.RelayTheme
import app.garlerex.keyboard.ui.theme.geist

/**
 * Titles are the shown labels, kept apart from the constant names, so renaming a constant leaves
 * the visible text unchanged.
 */
private enum class Tab(val title: String, val icon: ImageVector) {
    Home("Home", Icons.Filled.Home),
    Vault("Vault", Icons.Filled.GridView),
    Sync("Sync", Icons.Filled.Sync),
    Settings("Settings", Icons.Filled.Settings),
}

/**
 * The launcher: the first-run stages (trust, get started, the keyboard guide), then the app's tab
 * shell behind the app unlock.
 */
class MainActivity : FragmentActivity() {
    /** Whether the app unlock passed in this activity; the shell stays hidden until it has. */
    private var appUnlocked by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        AccountStore.retryPendingIfAny(this)
        // Until the keyboard is on, a daily reminder offers to finish the setup.
        if (!KeyboardActivationState.isEnabled(this)) {
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "activation-nudge", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<NudgeWorker>(1, TimeUnit.DAYS).build(),
            )
        }
        // A recreate (a theme change, a turn of the phone) keeps the unlock; a fresh start asks.
        appUnlocked = savedInstanceState?.getBoolean(UNLOCKED) == true || !AppUnlockPrefs.enabled(this)
        setContent {
            RelayAppTheme {
                var stage by remember { mutableStateOf(stageOf(this)) }
                val next = { stage = stageOf(this) }
                // The prompt comes up by itself once the first-run stages are behind the user.
                LaunchedEffect(stage) { if (stage == OnboardingStage.Shell && !appUnlocked) unlock() }
                Box(Modifier.fillMaxSize().background(RelayTheme.colors.ground).safeDrawingPadding()) {
                    when (stage) {
                        OnboardingStage.Trust -> FirstLaunchTrustContent { OnboardingPrefs.setSeenTrustScreen(this@MainActivity); next() }
                        OnboardingStage.GetStarted -> GetStarted { OnboardingPrefs.setStarted(this@MainActivity); next() }
                        OnboardingStage.Guide -> Guide { OnboardingPrefs.setGuideCompleted(this@MainActivity); next() }
                        OnboardingStage.Shell ->
                            if (appUnlocked) Shell() else LockedApp { unlock() }
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(UNLOCKED, appUnlocked)
    }

    /** Asks for the biometric (or the screen lock); success shows the shell and arms the vault. */
    fun unlock() {
        val auth = BIOMETRIC_STRONG or BIOMETRIC_WEAK or DEVICE_CREDENTIAL
        if (BiometricManager.from(this).canAuthenticate(auth) != BiometricManager.BIOMETRIC_SUCCESS) {
            // No screen lock enrolled: there is nothing to ask for, as the onboarding unlock does.
            VaultSession.arm(ttlMillis = AutoLockPrefs.ttlMillis(this))
            appUnlocked = true
            return
        }
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    VaultSession.arm(ttlMillis = AutoLockPrefs.ttlMillis(this@MainActivity))
                    appUnlocked = true
                }
            })
        runCatching {
            prompt.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.unlock_prompt_title))
                    .setSubtitle(getString(R.string.unlock_prompt_subtitle))
                    .setAllowedAuthenticators(auth)
                    .build(),
            )
        }
    }

    companion object {
        private const val UNLOCKED = "unlocked"

        internal fun stageOf(context: Context): OnboardingStage = when {
            !OnboardingPrefs.hasSeenTrustScreen(context) -> OnboardingStage.Trust
            !OnboardingPrefs.hasStarted(context) -> OnboardingStage.GetStarted
            !OnboardingPrefs.guideCompleted(context) -> OnboardingStage.Guide
            else -> OnboardingStage.Shell
        }
    }
}

@Composable
private fun LockedApp(onUnlock: () -> Unit) {
    val c = RelayTheme.colors
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Relay is locked", color = c.ink, fontSize = 24.sp, fontFamily = geist)
        Spacer(Modifier.height(8.dp))
        Text("Confirm it's you to open your vault.", color = c.sub)
        Spacer(Modifier.height(20.dp))
        PillButton("Unlock", onUnlock)
    }
}

/** Turning the keyboard on, in two system steps, then a practice chat to try it in. */
@Composable
private fun Guide(onDone: () -> Unit) {
    val context = LocalContext.current
    val c = RelayTheme.colors
    var enabled by remember { mutableStateOf(KeyboardActivationState.isEnabled(context)) }
    var selected by remember { mutableStateOf(KeyboardActivationState.isSelected(context)) }
    // The steps are done in the system's settings: read them again when the user comes back.
    OnResume {
        enabled = KeyboardActivationState.isEnabled(context)
        selected = KeyboardActivationState.isSelected(context)
    }
    var messages by remember {
        mutableStateOf(listOf(PracticeMessage(content = PracticeContent.TextContent("Hi! What's your email address?"), isMine = false)))
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Turn on the Relay keyboard", color = c.ink, fontSize = 26.sp, fontFamily = geist)
        AndroidSettingsWalkthrough(
            highlight = if (!enabled) 0..3 else 4..4,
            relayEnabled = enabled,
            relaySelected = selected,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinePillButton(context.getString(R.string.onboarding_enable), {
                context.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
            }, Modifier.weight(1f))
            OutlinePillButton(context.getString(R.string.onboarding_pick), {
                (ContextCompat.getSystemService(context, InputMethodManager::class.java))?.showInputMethodPicker()
            }, Modifier.weight(1f))
        }
        Text("Try it: answer with the keyboard, or tap an example.", color = c.sub, fontWeight = FontWeight.Medium)
        PracticeChat(messages, { messages = it }, Modifier.height(320.dp))
        ExampleChipRow(ExamplesCatalog.canonItems(), onTap = { item ->
            messages = messages + PracticeMessage(content = item.toPracticeContent())
        })
        PillButton("I'm set up", onDone, Modifier.fillMaxWidth())
    }
}

/** The app's four tabs under a bottom bar. */
@Composable
private fun Shell() {
    var tab by rememberSaveable { mutableStateOf(Tab.Home) }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                Tab.Home -> HomeTab()
                Tab.Vault -> VaultScreen()
                Tab.Sync -> SyncScreen()
                Tab.Settings -> SettingsScreen()
            }
        }
        NavigationBar {
            Tab.entries.forEach { t ->
                NavigationBarItem(
                    selected = t == tab,
                    onClick = { tab = t },
                    icon = { Icon(t.icon, contentDescription = null) },
                    label = { Text(t.title) },
                )
            }
        }
    }
}

/** Home: stats, the setup checklist and recent items; adding or opening an item edits it in place. */
@Composable
private fun HomeTab() {
    val context = LocalContext.current
    var version by remember { mutableStateOf(0) }
    val items = remember(version) { VaultAppStore.load(context) }
    var editing by remember { mutableStateOf<VaultItem?>(null) }
    var draft by remember { mutableStateOf<DocumentIntake.ScanDraft?>(null) }
    var lastSaved by remember { mutableStateOf<DocumentIntake.ScanDraft?>(null) }
    val review = { d: DocumentIntake.ScanDraft ->
        draft = d.copy(offerMergeWithPrevious = d.title.isNotBlank() && lastSaved?.title.equals(d.title, ignoreCase = true))
    }
    var photo by remember { mutableStateOf<Uri?>(null) }
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        photo?.takeIf { ok }?.let { DocumentIntake.read(context, it, review) }
    }
    val shoot = {
        val file = File(context.cacheDir, "scans/scan.jpg").apply { parentFile?.mkdirs() }
        photo = FileProvider.getUriForFile(context, "${context.packageName}.files", file).also { takePhoto.launch(it) }
    }
    // The manifest declares CAMERA (for the QR scanner), so the camera app opens only once it is granted.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok -> if (ok) shoot() }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { DocumentIntake.read(context, it, review) }
    }
    HomeScreen(
        stats = AppStats.compute(context, items),
        recents = VaultAppStore.recentItems(context, items),
        onScan = {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) shoot()
            else askCamera.launch(Manifest.permission.CAMERA)
        },
        onUpload = { pick.launch(arrayOf("image/*", "application/pdf")) },
        onAdd = {
            editing = VaultItem(
                id = "app-" + UUID.randomUUID().toString().replace("-", "").take(10),
                label = "",
                category = VaultCategory.Snippet,
                kind = VaultKind.Text,
                sensitive = SensitiveDefaultsPrefs.isSensitiveByDefault(context, VaultCategory.Snippet),
            )
        },
        onOpenItem = { SensitiveGate.require(context, it.sensitive) { VaultAppStore.touch(context, it.id); editing = it } },
    )
    editing?.let { item -> ItemEditor(item, { editing = null; version++ }) }
    draft?.let { d ->
        ScanIntake(d, lastSaved) { saved ->
            draft = null
            if (saved != null) { lastSaved = saved; version++ }
        }
    }
}

/**
 * [ScanReviewSheet] over [ScanIntakeSave]: Save stores the draft; when it is the other side of
 * [previous], the confirmed merge stores both sides as one document. [onDone] gets what was saved.
 */
@Composable
internal fun ScanIntake(draft: DocumentIntake.ScanDraft, previous: DocumentIntake.ScanDraft?, onDone: (DocumentIntake.ScanDraft?) -> Unit) {
    val context = LocalContext.current
    ScanReviewSheet(
        draft = draft,
        people = VaultAppStore.people(context, VaultAppStore.load(context)),
        onSave = { d -> onDone(d.takeUnless { ScanIntakeSave.save(context, d).capped }) },
        onCancel = { onDone(null) },
        onConfirmSave = previous?.let { p ->
            { d: DocumentIntake.ScanDraft ->
                val merged = ScanIntakeSave.mergedDraft(p, d)
                val capped = ScanIntakeSave.save(context, merged).capped
                if (!capped) ScanIntakeSave.saveSecondaryImage(context, d, ScanIntakeSave.documentGroupKey(merged))
                onDone(merged.takeUnless { capped })
            }
        },
    )
}

/** [ItemDetailScreen] over [VaultAppStore]: Save writes the item and its section, Delete removes it. */
@Composable
internal fun ItemEditor(item: VaultItem, onClose: () -> Unit) {
    val context = LocalContext.current
    ItemDetailScreen(
        item = item,
        sections = VaultAppStore.BUILTIN_SECTIONS.map { it.title } + VaultAppStore.customCategories(context),
        currentSection = VaultAppStore.sectionOf(context, item),
        onDismiss = onClose,
        onSave = { updated, section ->
            // A new item needs room under the trial's limit; an edit stays free.
            val existing = VaultAppStore.load(context)
            if (existing.none { it.id == updated.id } && !DeviceEntitlements.canAddItem(context, existing.size)) {
                DeviceEntitlements.showPaywall(context, DeviceEntitlements.PaywallReason.Items)
                return@ItemDetailScreen
            }
            VaultAppStore.upsert(context, updated)
            VaultAppStore.touch(context, updated.id)
            if (section != VaultAppStore.sectionOf(context, updated)) VaultAppStore.move(context, updated.id, section)
            onClose()
        },
        onDelete = { VaultAppStore.delete(context, item.id); onClose() },
    )
}
