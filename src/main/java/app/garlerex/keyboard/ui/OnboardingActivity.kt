/*
 * Drives the setup screen: the activity builds a Compose tree rooted in Onboarding and passes in
 * callbacks plus itself, so buttons can reach unlock and exportDemoPcv, which need an activity for
 * the biometric prompt and the content resolver. Screen state lives in remembered Compose values,
 * and lasting choices go through DemoPrefs. Importing runs as a chain of dialogs: the document
 * picker sets pendingUri, the password dialog decodes that file and then either stores the items
 * at once or sets pendingImport, which opens the add/replace dialog. Every action reports back
 * through the single message line.
 */
package app.garlerex.keyboard.ui

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.garlerex.keyboard.R
import app.garlerex.keyboard.data.DemoPersona
import app.garlerex.keyboard.data.DemoPrefs
import app.garlerex.keyboard.data.DemoVaults
import app.garlerex.keyboard.data.FamilyShare
import app.garlerex.keyboard.data.ImportedVaultStore
import app.garlerex.keyboard.data.VaultCipher
import app.garlerex.keyboard.data.VaultImporter
import app.garlerex.keyboard.data.VaultJson
import app.garlerex.keyboard.data.VaultSession
import java.io.File
import java.io.IOException

/**
 * It extends FragmentActivity because the BiometricPrompt constructor used in unlock requires a
 * FragmentActivity.
 */
class OnboardingActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, and the Column in Onboarding applies
        // safeDrawingPadding so its text and buttons stay clear of them.
        enableEdgeToEdge()
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    val ctx = this@OnboardingActivity
                    // The persona is read once when the content is set and only seeds the
                    // selection state in Onboarding.
                    val persona = DemoPrefs.persona(ctx)
                    // Choosing a persona also switches the keyboard back to demo data.
                    Onboarding(
                        onEnableKeyboard = {
                            startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
                        },
                        onTryKeyboard = {
                            val imm = ctx.getSystemService(INPUT_METHOD_SERVICE)
                                as? InputMethodManager
                            imm?.showInputMethodPicker()
                        },
                        persona = persona,
                        onPersonaChosen = { p ->
                            DemoPrefs.setPersona(ctx, p)
                            DemoPrefs.setUseRealVault(ctx, false) // demo data active
                        },
                        activity = this@OnboardingActivity,
                    )
                }
            }
        }
    }

    /** Biometric/credential unlock: once verified the vault session is armed
     *  for the [AutoLockPrefs] window. */
    fun unlock(onResult: (String) -> Unit) {
        // The allowed set is any biometric class or the device PIN, pattern or password, and the
        // same value is passed to the prompt below, so the check and the prompt agree.
        val bm = BiometricManager.from(this)
        val auth = BIOMETRIC_STRONG or BIOMETRIC_WEAK or DEVICE_CREDENTIAL
        // Any status other than success takes this branch, including missing hardware or an
        // unsupported combination, not only a missing screen lock.
        if (bm.canAuthenticate(auth) != BiometricManager.BIOMETRIC_SUCCESS) {
            // No screen lock enrolled: unlock without a prompt.
            VaultSession.arm(ttlMillis = AutoLockPrefs.ttlMillis(this))
            onResult("Unlocked (no screen lock enrolled on this device, so set one for real security).")
            return
        }
        // Callbacks run on the main executor, so onResult can write Compose state directly. A
        // single rejected fingerprint does not end the prompt; only success or an error reaches
        // onResult.
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    VaultSession.arm(ttlMillis = AutoLockPrefs.ttlMillis(this@OnboardingActivity))
                    val mins = AutoLockPrefs.minutes(this@OnboardingActivity)
                    // Whole hours are shown once the window reaches an hour, using integer
                    // division: 90 minutes shows "1 hr", and 45 shows "45 minutes".
                    val d = if (mins >= 60) "${mins / 60} hr" else "$mins minutes"
                    onResult("Unlocked ✓. The keyboard can read your vault for $d.")
                }
                // This also fires when the user cancels or dismisses the prompt, and the session
                // is not armed.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    onResult("Unlock cancelled: $errString")
                }
            })
        // No negative button is set, which the library requires when DEVICE_CREDENTIAL is among
        // the allowed authenticators.
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock your vault")
                .setSubtitle("Confirm it's you. The keyboard stays locked otherwise.")
                .setAllowedAuthenticators(auth)
                .build()
        )
    }

    /** Export the active demo persona's vault as `.pcv` (password "demo"). */
    @Throws(IOException::class)
    fun exportDemoPcv(onResult: (String) -> Unit) {
        // The when covers every persona with no else branch, so adding a persona will not compile
        // until it gets a data set here.
        val items = when (DemoPrefs.persona(this@OnboardingActivity)) {
            DemoPersona.SoleTrader -> DemoVaults.B2C
            DemoPersona.OfficeManager -> DemoVaults.B2B
            DemoPersona.Professional -> DemoVaults.PRO
        }
        // The vault is serialised to JSON and then encrypted with the same fixed password that the
        // result message announces.
        val bytes = VaultCipher.encrypt(VaultJson.writeVault(items), "demo")
        // From Android 10 the file goes into the shared Downloads collection through MediaStore.
        // Older versions write into the app's own external files directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cv = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, "demo-vault.pcv")
                put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream")
            }
            // A null URI means the provider refused the insert, so the method reports failure
            // before any bytes are written.
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
            if (uri == null) { onResult("Export failed."); return }
            // use closes the output stream after the write, even if the write throws.
            contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
            onResult("Exported demo-vault.pcv to Downloads (password: demo).")
        } else {
            val file = File(getExternalFilesDir(null), "demo-vault.pcv")
            // writeBytes replaces any earlier file of the same name, so repeated exports keep only
            // the latest copy.
            file.writeBytes(bytes)
            onResult("Exported to ${file.absolutePath} (password: demo).")
        }
    }
}

/**
 * Every value below is held with remember, not rememberSaveable, so the selection, message, open
 * dialogs and typed password are lost when the activity is recreated.
 */
@Composable
private fun Onboarding(
    onEnableKeyboard: () -> Unit,
    onTryKeyboard: () -> Unit,
    persona: DemoPersona,
    onPersonaChosen: (DemoPersona) -> Unit,
    activity: OnboardingActivity,
) {
    // remember has no key, so a different persona passed in on a later recomposition does not
    // change the highlighted choice.
    var selectedPersona by remember { mutableStateOf(persona) }
    // Both preferences are read once, on first composition. Later changes made elsewhere are not
    // picked up until this screen is recreated.
    var useRealVault by remember { mutableStateOf(DemoPrefs.useRealVault(activity)) }
    // One message line is shared by unlock, export and import, so the newest result replaces the
    // previous one.
    var message by remember { mutableStateOf<String?>(null) }
    // A non-null value opens the password dialog, and clearing it closes that dialog.
    var pendingUri by remember { mutableStateOf<Uri?>(null) }
    var password by remember { mutableStateOf("") }
    var advancedOpen by remember { mutableStateOf(false) }
    // A non-null value opens the add/replace dialog.
    var pendingImport by remember { mutableStateOf<FamilyShare.PendingImport?>(null) }

    // A cancelled picker returns null and leaves any open dialog alone. A new file clears the
    // password so an earlier entry is not reused.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) { pendingUri = uri; password = "" }
    }

    // The column scrolls because the expanded advanced section and the dialogs' triggers can be
    // taller than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringRes(R.string.onboarding_title), style = MaterialTheme.typography.headlineMedium)
        Text(
            "The details people always ask for (passport, licence, address, IBAN), saved once and tapped into any app. " +
                "Encrypted on this phone; nothing ever uploaded.",
            style = MaterialTheme.typography.bodyMedium,
        )

        Text("1 · Add your details", style = MaterialTheme.typography.titleMedium)
        // Each step button opens its own screen through an explicit intent, and this screen stays
        // on the back stack beneath it.
        Button(
            onClick = { activity.startActivity(Intent(activity, WizardActivity::class.java)) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Answer a few questions") }
        Text(
            "A few quick questions (about 5 minutes). Personal or business.",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedButton(
            onClick = { activity.startActivity(Intent(activity, FamilyShareActivity::class.java)) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Share with someone else") }
        Text(
            "Send a partner or child a few items. They add them to their own keyboard with a short code.",
            style = MaterialTheme.typography.bodySmall,
        )

        Text("2 · Turn it on", style = MaterialTheme.typography.titleMedium)
        // The picker button below lists only keyboards the user has enabled, so this settings step
        // must come first.
        Button(onEnableKeyboard, modifier = Modifier.fillMaxWidth()) {
            Text(stringRes(R.string.action_open_keyboard_settings))
        }
        Button(onTryKeyboard, modifier = Modifier.fillMaxWidth()) {
            Text(stringRes(R.string.action_try))
        }

        Text("3 · Try it", style = MaterialTheme.typography.titleMedium)
        Button(
            onClick = { activity.startActivity(Intent(activity, DemoChatActivity::class.java)) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Open a chat demo") }

        // Nothing is shown until the first action produces a message.
        message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

        // Advanced / demo (collapsed)
        TextButton(onClick = { advancedOpen = !advancedOpen }) {
            // The arrow shows whether the section is collapsed (▸) or expanded (▾).
            Text((if (advancedOpen) "▾  " else "▸  ") + "Advanced & demo")
        }
        // The advanced controls are composed only while expanded, but their state is held above,
        // so collapsing and reopening keeps it.
        if (advancedOpen) {
            Text(
                "Import an encrypted vault exported from your desktop, or explore the built-in demo data.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Any MIME type is offered. The file's contents are checked only when
            // FamilyShare.decode runs with the password.
            Button({ launcher.launch(arrayOf("*/*")) }, modifier = Modifier.fillMaxWidth()) {
                Text("Import an encrypted vault (.pcvault)")
            }

            // The result arrives asynchronously from the activity's lifecycleScope and replaces
            // whatever message was shown.
            Button({ activity.unlock { message = it } }, modifier = Modifier.fillMaxWidth()) {
                Text("Unlock your vault")
            }
            Button(
                {
                    // The new value is persisted immediately, so the choice holds even if the
                    // import dialogs are never used.
                    useRealVault = !useRealVault
                    // The local flag is flipped first and then persisted, so screen and
                    // preferences hold the same value after the click.
                    DemoPrefs.setUseRealVault(activity, useRealVault)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text((if (useRealVault) "●" else "○") + " Use my imported vault") }

            // The built-in demo data: choosing a persona turns it on for the keyboard.
            listOf(
                "Sole trader" to DemoPersona.SoleTrader,
                "Professional" to DemoPersona.Professional,
                "Office manager" to DemoPersona.OfficeManager,
            ).forEach { (label, p) ->
                PersonaChoice(label, p, selectedPersona) {
                    // The three steps keep the screen and the stored data in step: the highlight
                    // moves, the toggle shows ○, and onPersonaChosen writes both the persona and
                    // the demo-data flag.
                    selectedPersona = it
                    useRealVault = false
                    onPersonaChosen(it)
                }
            }
            // Only IOException is caught, which covers the file and stream writes in
            // exportDemoPcv; any other exception propagates.
            Button(
                { try { activity.exportDemoPcv { message = it } } catch (e: IOException) { message = "Export failed." } },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Export the demo vault (.pcv)") }
        }

        Text(
            stringRes(R.string.onboarding_privacy),
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Password prompt after picking a file.
    pendingUri?.let { uri ->
        AlertDialog(
            onDismissRequest = { pendingUri = null },
            title = { Text("Import an encrypted vault") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Enter the password you set when exporting on the desktop.")
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("Password") },
                    )
                }
            },
            confirmButton = {
                TextButton({
                    // The password dialog closes after every attempt, whether decoding fails or
                    // succeeds, so a failed password shows its error in the message line and the
                    // user must pick the file again.
                    when (val decoded = FamilyShare.decode(activity, uri, password)) {
                        is FamilyShare.Decoded.Error -> message = decoded.message
                        is FamilyShare.Decoded.Ok -> {
                            // The stored vault is parsed here both to decide whether a second
                            // prompt is needed and as the base that Replace is applied to.
                            val existing = VaultJson.parseVault(
                                ImportedVaultStore.load(activity),
                            )
                            // Only a non-shared file going into an empty vault skips the second
                            // dialog. Any existing item, or any shared slice, routes through the
                            // add/replace prompt so nothing already stored is overwritten without
                            // a choice.
                            if (decoded.pending.isShared || existing.isNotEmpty()) {
                                // A vault is present, or this is a shared
                                // slice: ask whether to add or replace.
                                pendingImport = decoded.pending
                            } else {
                                // First import — nothing to add to, so
                                // replace directly.
                                VaultImporter.apply(
                                    activity, existing, decoded.pending.items,
                                    VaultImporter.Mode.Replace,
                                )
                                // This only flips the on-screen toggle to ●. DemoPrefs is written
                                // by the toggle button itself.
                                useRealVault = true
                                // Replace reports the decoded count, because nothing was stored
                                // before.
                                message =
                                    "Imported ${decoded.pending.count} item(s) ✓. Unlock to use them."
                            }
                        }
                    }
                    // This runs after both branches, so the dialog is gone before any add/replace
                    // prompt opens.
                    pendingUri = null
                }) { Text("Unlock") }
            },
            dismissButton = {
                TextButton({ pendingUri = null }) { Text("Cancel") }
            },
        )
    }

    // The incoming import: add vs replace.
    pendingImport?.let { imp ->
        AlertDialog(
            onDismissRequest = { pendingImport = null },
            title = {
                Text(
                    if (imp.isShared) "Shared with you"
                    else "Import ${imp.count} item(s)",
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // At most 25 labels are listed to keep the dialog bounded. For example, 40
                    // labels show 25 lines plus "+ 15 more".
                    imp.labels.take(25).forEach { Text("•  $it") }
                    if (imp.labels.size > 25) Text("+ ${imp.labels.size - 25} more")
                    // The document line appears only when the import carries at least one
                    // document.
                    if (imp.docCount > 0) {
                        Text(
                            "Includes ${imp.docCount} document(s).",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The explanation follows the buttons: a shared import can only be added,
                    // while a normal import offers both Add and Replace.
                    Text(
                        if (imp.isShared) {
                            "These items are added to your vault and appear on your keyboard right away."
                        } else {
                            "\"Add\" keeps what you already have and drops these in. \"Replace\" wipes your current vault first."
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            confirmButton = {
                TextButton({
                    // Add to the existing vault.
                    val existing = VaultJson.parseVault(ImportedVaultStore.load(activity))
                    // The message uses the count that apply returns rather than imp.count. The
                    // Replace path reports imp.count instead.
                    val n = VaultImporter.apply(
                        activity, existing, imp.items, VaultImporter.Mode.Add,
                    )
                    // As in the password dialog, this flips only the on-screen toggle; the stored
                    // preference is written by the toggle button.
                    useRealVault = true
                    message = "Added $n item(s) ✓. Unlock to use them."
                    // Clearing the pending import closes this dialog after the vault has been
                    // written.
                    pendingImport = null
                }) { Text("Add") }
            },
            dismissButton = {
                if (!imp.isShared) {
                    // The Replace button exists only for non-shared imports, so shared items can
                    // never wipe the vault.
                    TextButton({
                        // The vault is reloaded at click time rather than reusing the copy parsed
                        // in the password dialog.
                        val existing = VaultJson.parseVault(ImportedVaultStore.load(activity))
                        // The count that apply returns is ignored here; the message reports
                        // imp.count.
                        VaultImporter.apply(
                            activity, existing, imp.items, VaultImporter.Mode.Replace,
                        )
                        useRealVault = true
                        message = "Imported ${imp.count} item(s) ✓. Unlock to use them."
                        // The dialog closes only after the replace has been written.
                        pendingImport = null
                    }) { Text("Replace") }
                } else {
                    // A shared import offers no replace — only an OK that
                    // dismisses without changes.
                    TextButton({ pendingImport = null }) { Text("OK") }
                }
            },
        )
    }
}

/**
 * The filled circle marks the option equal to the current selection; every other option shows an
 * empty circle.
 */
@Composable private fun PersonaChoice(
    label: String,
    persona: DemoPersona,
    selected: DemoPersona,
    onPick: (DemoPersona) -> Unit,
) {
    // Each button reports its own persona, so the caller decides what a pick changes.
    Button(onClick = { onPick(persona) }) {
        Text((if (persona == selected) "●" else "○") + " " + label)
    }
}

/**
 * The string is resolved through the composition's current context, so it follows that context's
 * configuration.
 */
@Composable private fun stringRes(@androidx.annotation.StringRes id: Int): String =
    androidx.compose.ui.platform.LocalContext.current.getString(id)
