/*
 * Renders the security settings block: each setting is read from its preferences store into
 * remembered Compose state when the section appears, and is written back to the store and to that
 * state together whenever the user changes it. Turning a protection on takes effect at once, but
 * turning one off goes through confirmIdentity, which shows a BiometricPrompt and calls back only
 * on success. Two boolean flags open the sensitive-categories dialog and the full-width "How Relay
 * protects you" dialog, which are composed outside the card. The sync row only shows the caller's
 * status text and calls the caller's onSync, with no state of its own.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.LockClock
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.garlerex.keyboard.R
import app.garlerex.keyboard.model.VaultCategory
import app.garlerex.keyboard.ui.AppUnlockPrefs
import app.garlerex.keyboard.ui.SensitiveDefaultsPrefs
import app.garlerex.keyboard.ui.SensitiveWindowPrefs
import app.garlerex.keyboard.ui.sensitiveWindowLabel
import app.garlerex.keyboard.ui.components.GlyphBadge
import app.garlerex.keyboard.ui.components.SectionLabel
import app.garlerex.keyboard.ui.components.SoftCard
import app.garlerex.keyboard.ui.theme.RelayTheme

/**
 * The fingerprint and security settings block: sensitive-item unlock,
 * sensitive-by-default categories, the sensitive-item unlock window,
 * whole-app unlock, the "How Relay protects you" sheet, and the
 * sync-between-devices shortcut.
 */
@Composable
internal fun FingerprintSecuritySection(
    syncStatus: String,
    onSync: () -> Unit,
) {
    val t = RelayTheme.colors
    val ctx = LocalContext.current
    // These are read from the stores once, when the section enters composition, because remember
    // has no keys; later writes made elsewhere are not picked up until the section is composed
    // again.
    var sensitive by remember { mutableStateOf(SensitiveWindowPrefs.enabled(ctx)) }
    var appUnlock by remember { mutableStateOf(AppUnlockPrefs.enabled(ctx)) }
    var windowMin by remember { mutableStateOf(SensitiveWindowPrefs.minutes(ctx)) }
    var showCategories by remember { mutableStateOf(false) }
    var showProtects by remember { mutableStateOf(false) }
    // Every onChange sets this to the opposite of the new switch value, so it always equals
    // !sensitive; starting from the stored value means the warning shows at once if the setting
    // was already off.
    var sensitiveOff by remember { mutableStateOf(!sensitive) }
    var appUnlockOff by remember { mutableStateOf(!appUnlock) }

    SectionLabel("Fingerprint & security")
    SoftCard(modifier = Modifier.fillMaxWidth(), padding = PaddingValues(horizontal = 16.dp)) {
        // onChange(false) only arrives after a successful identity check in ToggleRowConfirmOff,
        // so a cancelled prompt leaves both the switch and the stored preference on.
        ToggleRowConfirmOff(
            icon = Icons.Filled.Fingerprint,
            tint = Color(0xFF2E9E6C),
            title = "Unlock for sensitive items",
            sub = "Bank, cards, passports and IDs ask again after " +
                "${sensitiveWindowLabel(windowMin)}.",
            on = sensitive,
            onChange = {
                sensitive = it
                SensitiveWindowPrefs.setEnabled(ctx, it)
                sensitiveOff = !it
            },
        )
        if (sensitiveOff) {
            WarningLine("Sensitive items will never ask to unlock while this is off.")
        }
        Divider()
        // Only raises the flag; the dialog itself is composed after the card, so it is not clipped
        // or laid out inside the card.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { showCategories = true }
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlyphBadge(
                Icons.Filled.Shield,
                Color(0xFF5A55B0),
                Modifier.size(30.dp),
            )
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                Text("Sensitive by default", color = t.ink, fontSize = 15.sp)
                Text(
                    "Financial, identity and document items. Mark any item yourself.",
                    color = t.sub,
                    fontSize = 12.sp,
                )
            }
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(20.dp), tint = t.line)
        }
        Divider()
        // Because windowMin is state, storing a new choice here also recomposes the first toggle's
        // subtitle, which shows the same window label.
        SensitiveWindowRow(minutes = windowMin, onChange = {
            windowMin = it
            SensitiveWindowPrefs.setMinutes(ctx, it)
        })
        Divider()
        // Uses the same confirm-on-off row as the sensitive-items toggle, so turning app unlock
        // off also needs a successful identity check first.
        ToggleRowConfirmOff(
            icon = Icons.Filled.Fingerprint,
            tint = t.accent,
            title = "Unlock to open Relay",
            sub = "Every time you open the app. Everyday items still insert from the keyboard without it.",
            on = appUnlock,
            onChange = {
                appUnlock = it
                AppUnlockPrefs.setEnabled(ctx, it)
                appUnlockOff = !it
            },
        )
        if (appUnlockOff) {
            WarningLine("Anyone who picks up this phone can open Relay while this is off.")
        }
        Divider()
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { showProtects = true }
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlyphBadge(
                Icons.Filled.PrivacyTip,
                Color(0xFF2E9AA6),
                Modifier.size(30.dp),
            )
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                Text("How Relay protects you", color = t.ink, fontSize = 15.sp)
                Text(
                    "Where your data lives, and how to check it yourself.",
                    color = t.sub,
                    fontSize = 12.sp,
                )
            }
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(20.dp), tint = t.line)
        }
        Divider()
        // The whole row is clickable and hands the tap straight to the caller; syncStatus is shown
        // as given.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onSync)
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlyphBadge(
                Icons.Filled.Shield,
                Color(0xFF2E9AA6),
                Modifier.size(30.dp),
            )
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                Text("Sync between devices", color = t.ink, fontSize = 15.sp)
                Text(syncStatus, color = t.sub, fontSize = 12.sp)
            }
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(20.dp), tint = t.line)
        }
    }

    // The dialog leaves composition when the flag is cleared, so its remembered category set is
    // read from the store again on each opening.
    if (showCategories) SensitiveCategoriesDialog(onDismiss = { showCategories = false })
    if (showProtects) {
        // Turning off the platform default width lets the dialog span the screen, and the Box
        // paints the ground colour behind the content.
        Dialog(
            onDismissRequest = { showProtects = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Box(Modifier.fillMaxWidth().background(t.ground)) {
                HowRelayProtectsYouContent()
            }
        }
    }
}

/**
 * A switch row where turning on is immediate and turning off first asks the
 * user to confirm their identity. If the prompt can't be shown or doesn't
 * succeed, the switch stays where it was.
 */
@Composable
private fun ToggleRowConfirmOff(
    icon: ImageVector,
    tint: Color,
    title: String,
    sub: String,
    on: Boolean,
    onChange: (Boolean) -> Unit,
) {
    val t = RelayTheme.colors
    val ctx = LocalContext.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphBadge(icon, tint, Modifier.size(30.dp))
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text(title, color = t.ink, fontSize = 15.sp)
            Text(sub, color = t.sub, fontSize = 12.sp)
        }
        // Turning on: want is true and onChange(true) runs at once. Turning off: want is false and
        // onChange(false) is deferred to confirmIdentity's success callback. The lambda is rebuilt
        // only when ctx or the onChange instance changes.
        val onToggle = remember(ctx, onChange) {
            { want: Boolean ->
                if (want) onChange(true) else confirmIdentity(ctx) { onChange(false) }
            }
        }
        // The switch is controlled by on, so a tap does not move it by itself; it only moves when
        // the caller updates on through onChange, which is why it stays checked while the prompt
        // is open or after it fails.
        Switch(
            checked = on,
            onCheckedChange = onToggle,
            colors = SwitchDefaults.colors(checkedTrackColor = t.accent),
        )
    }
}

@Composable
private fun WarningLine(text: String) {
    // Drawn as a full-width line under the toggle, with bottom padding so it does not touch the
    // divider that follows.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        color = Color(0xFFB3261E),
        fontSize = 12.sp,
    )
}

@Composable
private fun SensitiveWindowRow(minutes: Int, onChange: (Int) -> Unit) {
    val t = RelayTheme.colors
    // Tracks whether the dropdown is expanded; the two remembered lambdas keep the same instances
    // across recompositions.
    var open by remember { mutableStateOf(false) }
    val onOpen = remember { { open = true } }
    val onDismiss = remember { { open = false } }
    // The Box holds the row and the menu together, so the DropdownMenu is anchored to this row.
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { onOpen() }
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlyphBadge(Icons.Filled.LockClock, Color(0xFF2E9AA6), Modifier.size(30.dp))
            Text(
                "Re-check sensitive items after",
                Modifier.weight(1f).padding(start = 14.dp),
                color = t.ink,
                fontSize = 15.sp,
            )
            Text(sensitiveWindowLabel(minutes), color = t.sub, fontSize = 14.sp)
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(20.dp).padding(start = 4.dp), tint = t.line)
        }
        DropdownMenu(expanded = open, onDismissRequest = onDismiss) {
            // Lists the allowed minute values in their order in CHOICES; picking one reports it to
            // the caller and closes the menu, even if it equals the current value.
            SensitiveWindowPrefs.CHOICES.forEach { m ->
                DropdownMenuItem(
                    text = { Text(sensitiveWindowLabel(m)) },
                    onClick = {
                        onChange(m)
                        open = false
                    },
                )
            }
        }
    }
}

@Composable
private fun SensitiveCategoriesDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val t = RelayTheme.colors
    // A snapshot of the stored set, taken when the dialog opens, that drives every switch's
    // checked state.
    var current by remember { mutableStateOf(SensitiveDefaultsPrefs.categories(ctx)) }
    Dialog(onDismissRequest = onDismiss) {
        SoftCard(Modifier.fillMaxWidth()) {
            Text(
                "Sensitive by default",
                modifier = Modifier.padding(bottom = 4.dp),
                color = t.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "New items in these categories start marked sensitive. " +
                    "You can still flip any single item by hand.",
                modifier = Modifier.padding(bottom = 10.dp),
                color = t.sub,
                fontSize = 12.sp,
            )
            // Adds one switch row per VaultCategory constant, in declaration order, whether or not
            // it is currently in the set.
            VaultCategory.values().forEach { cat ->
                val checked = cat in current
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(categoryDisplayName(cat), Modifier.weight(1f), color = t.ink, fontSize = 14.sp)
                    // Keyed on ctx and cat so each row keeps its own handler; the handler writes
                    // the single category change and then replaces the snapshot.
                    val onToggle = remember(ctx, cat) {
                        { want: Boolean ->
                            SensitiveDefaultsPrefs.setCategory(ctx, cat, want)
                            // Reading back the whole set, rather than editing the local copy,
                            // keeps the switches matched to whatever the store actually saved.
                            current = SensitiveDefaultsPrefs.categories(ctx)
                        }
                    }
                    Switch(
                        checked = checked,
                        onCheckedChange = onToggle,
                    )
                }
            }
        }
    }
}

@Composable
private fun Divider() {
    val t = RelayTheme.colors
    Box(Modifier.fillMaxWidth().height(1.dp).background(t.line))
}

/**
 * This when is used as a value without an else branch, so a new VaultCategory constant will not
 * compile until it gets a label here. Snippet is labelled "Text".
 */
private fun categoryDisplayName(category: VaultCategory): String = when (category) {
    VaultCategory.Identity -> "Identity"
    VaultCategory.Financial -> "Financial"
    VaultCategory.Contact -> "Contact"
    VaultCategory.Address -> "Address"
    VaultCategory.Location -> "Location"
    VaultCategory.Documents -> "Documents"
    VaultCategory.Files -> "Files"
    VaultCategory.Snippet -> "Text"
}

/** Asks for a strong biometric or the device credential and runs [onYes]
 *  only when it succeeds. Does nothing if [ctx] isn't a FragmentActivity. */
private fun confirmIdentity(ctx: Context, onYes: () -> Unit) {
    // In that case onYes never runs, so a switch being turned off stays on and nothing is shown to
    // the user.
    val activity = ctx as? FragmentActivity ?: return
    // Only success is overridden; errors, cancellations and failed attempts fall to the callback's
    // empty defaults, so none of them call onYes. The main executor lets onYes update Compose
    // state directly.
    val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onYes()
            }
        },
    )
    // This allows a strong biometric or the device PIN, pattern or password. No negative button is
    // set, because the library rejects one when DEVICE_CREDENTIAL is allowed. Android 9 and 10
    // reject that pair, so there a strong biometric alone is asked for, with a Cancel button.
    val credential = Build.VERSION.SDK_INT !in Build.VERSION_CODES.P..Build.VERSION_CODES.Q
    // For example, SDK 29 falls inside P..Q, so credential is false and the prompt offers strong
    // biometrics with a Cancel button; SDK 33 falls outside it, so credential is true and the PIN,
    // pattern or password is also accepted.
    prompt.authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle(ctx.getString(R.string.unlock_prompt_title))
            .setSubtitle(ctx.getString(R.string.unlock_prompt_subtitle))
            .setAllowedAuthenticators(
                if (credential) BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
                else BiometricManager.Authenticators.BIOMETRIC_STRONG
            )
            .apply { if (!credential) setNegativeButtonText(ctx.getString(android.R.string.cancel)) }
            .build()
    )
}
