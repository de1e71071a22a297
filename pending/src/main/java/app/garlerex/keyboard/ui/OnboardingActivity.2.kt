package app.garlerex.keyboard.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import app.garlerex.keyboard.data.DemoPersona
import app.garlerex.keyboard.data.DemoPrefs
import app.garlerex.keyboard.data.FamilyShare
import app.garlerex.keyboard.data.ImportedVaultStore
import app.garlerex.keyboard.data.VaultImporter
import app.garlerex.keyboard.data.VaultJson
import app.garlerex.keyboard.R
import java.io.IOException
import kotlinx.coroutines.launch

class OnboardingActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            OrOpsTheme {
                // Choosing a persona also switches the keyboard back to demo data. The safe cast
                // means the picker is simply not shown when the service is unavailable.
                Onboarding(
                    onEnableKeyboard = { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) },
                    onTryKeyboard = {
                        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.showInputMethodPicker()
                    },
                    persona = DemoPrefs.persona(this),
                    onPersonaChosen = { p ->
                        DemoPrefs.setPersona(this, p)
                        DemoPrefs.setUseRealVault(this, false) // demo data active
                    },
                    activity = this,
                )
            }
        }
    }

    @Throws(IOException::class)
    fun exportDemoPcv(onDone: (String) -> Unit) {
        lifecycleScope.launch {
            onDone("Demo password: <DEMO_PASSWORD>\nImport this password on your phone to setup demo data.")
        }
    }

    fun unlock(onMessage: (String) -> Unit) {
        lifecycleScope.launch {
            // A null result means no file was chosen. Ok and Error both carry their own text for
            // the message line.
            when (val r = PkcsImporter.import(this@OnboardingActivity)) {
                null -> onMessage("No file selected.")
                is PkcsImporter.Result.Ok -> onMessage(r.message)
                is PkcsImporter.Result.Error -> onMessage(r.message)
            }
        }
    }
}

@Composable
private fun Onboarding(
    onEnableKeyboard: () -> Unit,
    onTryKeyboard: () -> Unit,
    persona: DemoPersona,
    onPersonaChosen: (DemoPersona) -> Unit,
    activity: OnboardingActivity,
) {
    var selectedPersona by remember { mutableStateOf(persona) }
    // Both preferences are read once, on first composition. Later changes made elsewhere are not
    // picked up until this screen is recreated.
    var useRealVault by remember { mutableStateOf(DemoPrefs.useRealVault(activity)) }
    var message by remember { mutableStateOf<String?>(null) }
    var pendingUri by remember { mutableStateOf<Uri?>(null) }
    var password by remember { mutableStateOf("") }
    var advancedOpen by remember { mutableStateOf(false) }
    var pendingImport by remember { mutableStateOf<FamilyShare.PendingImport?>(null) }

    // A cancelled picker returns null and leaves any open dialog alone. A new file clears the
    // password so an earlier entry is not reused.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) { pendingUri = uri; password = "" }
    }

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

        message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

        // Advanced / demo (collapsed)
        TextButton(onClick = { advancedOpen = !advancedOpen }) {
            // The arrow shows whether the section is collapsed (▸) or expanded (▾).
            Text((if (advancedOpen) "▾  " else "▸  ") + "Advanced & demo")
        }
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
                    DemoPrefs.setUseRealVault(activity, useRealVault)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text((if (useRealVault) "●" else "○") + " Use my imported vault") }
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
                    if (imp.docCount > 0) {
                        Text(
                            "Includes ${imp.docCount} document(s).",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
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
                    useRealVault = true
                    message = "Added $n item(s) ✓. Unlock to use them."
                    pendingImport = null
                }) { Text("Add") }
            },
            dismissButton = {
                if (!imp.isShared) {
                    TextButton({
                        // The vault is reloaded at click time rather than reusing the copy parsed
                        // in the password dialog.
                        val existing = VaultJson.parseVault(ImportedVaultStore.load(activity))
                        VaultImporter.apply(
                            activity, existing, imp.items, VaultImporter.Mode.Replace,
                        )
                        useRealVault = true
                        message = "Imported ${imp.count} item(s) ✓. Unlock to use them."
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
