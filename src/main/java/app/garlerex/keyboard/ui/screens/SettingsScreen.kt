/*
 * Builds the Settings tab as one scrolling column of cards, each showing a value from a
 * preferences or account store and writing changes straight back. Values the screen can change are
 * copied into remembered state once, and each handler updates both that state and the store, so
 * the screen redraws without re-reading. The appearance mode is instead read on every composition.
 * A flag set by the autofill card shows the explainer sheet, which is drawn after the column.
 */
package app.garlerex.keyboard.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garlerex.keyboard.data.AutofillActivationState
import app.garlerex.keyboard.ui.AccountStore
import app.garlerex.keyboard.ui.AutoLockPrefs
import app.garlerex.keyboard.ui.KeyboardFeedbackPrefs
import app.garlerex.keyboard.ui.SyncActivity
import app.garlerex.keyboard.ui.SyncStatus
import app.garlerex.keyboard.ui.components.SectionLabel
import app.garlerex.keyboard.ui.components.SoftCard
import app.garlerex.keyboard.ui.theme.AppearancePrefs
import app.garlerex.keyboard.ui.theme.RelayTheme
import app.garlerex.keyboard.ui.theme.geist

/** The Settings tab: the settings the app keeps, each where the user can change it. */
@Composable
fun SettingsScreen() {
    val ctx = LocalContext.current
    val c = RelayTheme.colors
    // These are read from their stores only on first composition, so a change made elsewhere shows
    // only after the screen leaves composition and comes back.
    var autoLock by remember { mutableStateOf(AutoLockPrefs.minutes(ctx)) }
    var sounds by remember { mutableStateOf(KeyboardFeedbackPrefs.keySoundsEnabled(ctx)) }
    var haptics by remember { mutableStateOf(KeyboardFeedbackPrefs.hapticsEnabled(ctx)) }
    var showAutofill by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf(AccountStore.email(ctx)) }
    var tips by remember { mutableStateOf(AccountStore.tipsOffers(ctx)) }
    // The account-deletion message stays null until the deletion callback sets it.
    var note by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("Settings", color = c.ink, fontSize = 28.sp, fontFamily = geist)
        FingerprintSecuritySection(
            syncStatus = SyncStatus.summary(ctx),
            onSync = { ctx.startActivity(Intent(ctx, SyncActivity::class.java)) },
        )

        CalendarSection()

        BookingsSection()

        SectionLabel("Vault")
        SoftCard(Modifier.fillMaxWidth()) {
            Text("Lock the vault after", color = c.ink)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Values are minutes, and anything under an hour is labelled in minutes, the rest
                // in whole hours: 15 reads "15 min", 240 reads "4 hr", 1440 reads "24 hr". A
                // stored value outside this list highlights no choice.
                listOf(15, 60, 240, 1440).forEach { m ->
                    Choice(if (m < 60) "$m min" else "${m / 60} hr", m == autoLock) { AutoLockPrefs.setMinutes(ctx, m); autoLock = m }
                }
            }
        }

        SectionLabel("Appearance")
        SoftCard(Modifier.fillMaxWidth()) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Read fresh rather than held in state, so a tap does not move the highlight by
                // itself; the recreate below redraws with the new mode.
                val mode = AppearancePrefs.mode(ctx)
                listOf("system" to "System", "light" to "Light", "dark" to "Dark").forEach { (key, label) ->
                    Choice(label, mode == key) {
                        AppearancePrefs.setMode(ctx, key)
                        // The theme is read when the screen is built, so it is built again.
                        (ctx as? Activity)?.recreate()
                    }
                }
            }
        }

        SectionLabel("Keyboard")
        SoftCard(Modifier.fillMaxWidth(), padding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
            // Local state flips first so the switch moves at once, then the new value is
            // persisted.
            Toggle("Key sounds", sounds) { sounds = it; KeyboardFeedbackPrefs.setKeySoundsEnabled(ctx, it) }
            Toggle("Key haptics", haptics) { haptics = it; KeyboardFeedbackPrefs.setHapticsEnabled(ctx, it) }
        }

        SectionLabel("Autofill")
        SoftCard(Modifier.fillMaxWidth()) {
            // The on/off wording is re-checked on each composition; a tap only raises the flag
            // that shows the explainer sheet.
            Text(
                if (AutofillActivationState.isEnabled(ctx)) "Relay Autofill is on" else "Fill in apps that block keyboards",
                color = c.accent,
                modifier = Modifier.clickable { showAutofill = true },
            )
        }

        SectionLabel("Account")
        SoftCard(Modifier.fillMaxWidth()) {
            // Copied into a val because a delegated var cannot be smart-cast; the delete call
            // below also keeps the address it started with.
            val signedIn = email
            if (signedIn == null) {
                Text("Not signed in. Your vault stays on this device.", color = c.sub)
            } else {
                // listOfNotNull drops a missing name, so the line is either "name · email" or just
                // the email.
                Text(listOfNotNull(AccountStore.name(ctx), signedIn).joinToString(" · "), color = c.ink)
                AccountStore.provider(ctx)?.let { Text("Signed in with $it", color = c.sub, fontSize = 13.sp) }
                Toggle("Tips and offers by email", tips) { tips = it; AccountStore.setTipsOffers(ctx, it) }
                Row {
                    TextButton(onClick = { AccountStore.signOut(ctx); email = null }) { Text("Sign out", color = c.accent) }
                    // The card switches to signed-out at once, without waiting; the callback
                    // arrives later and only sets the note, worded by whether the store reported
                    // success.
                    TextButton(onClick = {
                        AccountStore.deleteAccount(ctx, signedIn) { ok ->
                            note = if (ok) "Your account is deleted." else "We'll finish deleting your account when you're back online."
                        }
                        email = null
                    }) { Text("Delete account", color = c.sub) }
                }
            }
            // Kept outside the if/else so the deletion message still shows after the card has
            // switched to its signed-out text.
            note?.let { Text(it, color = c.sub, fontSize = 13.sp) }
        }
    }

    if (showAutofill) {
        // Turning autofill on closes the sheet first, then asks the system to set the autofill
        // service, with this app's package as the data URI.
        AutofillExplainerSheet(
            enabled = AutofillActivationState.isEnabled(ctx),
            onDismiss = { showAutofill = false },
            onTurnOnAutofill = {
                showAutofill = false
                ctx.startActivity(
                    Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, Uri.parse("package:${ctx.packageName}")),
                )
            },
        )
    }
}

/**
 * Selection is shown only by color: accent when selected, the muted sub color otherwise.
 */
@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = RelayTheme.colors
    TextButton(onClick = onClick) { Text(label, color = if (selected) c.accent else c.sub) }
}

/**
 * The weighted label fills the row, pushing the switch to the far end; the switch's new value goes
 * straight to onChange.
 */
@Composable
private fun Toggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = RelayTheme.colors.ink, modifier = Modifier.weight(1f))
        Switch(checked = on, onCheckedChange = onChange)
    }
}
