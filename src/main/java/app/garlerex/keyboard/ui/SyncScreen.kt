/*
 * Builds the Compose screen that pairs this phone with a computer and manages sync once it is
 * paired. SyncScreen keeps its UI state in remembered MutableState values: the paired flag, the
 * status line, the phone's code to show, the paste input and a scanning flag. It passes these into
 * top-level helpers, which write back into them so the screen recomposes. Pairing goes either
 * through join, fed by the QR scanner or the paste field, or through startPairing, which creates a
 * new pairing and shows it as a QR. Both persist the pairing in SyncKeyStore and schedule periodic
 * sync, and startPairing, join and Stop syncing all call refresh afterwards to reload the paired
 * flag and status from the store.
 */
package app.garlerex.keyboard.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garlerex.keyboard.data.sync.SyncEngine
import app.garlerex.keyboard.data.sync.SyncKeyStore
import app.garlerex.keyboard.data.sync.SyncPairing
import app.garlerex.keyboard.data.sync.SyncScheduler
import app.garlerex.keyboard.data.sync.SyncTransportProvider
import app.garlerex.keyboard.ui.components.SoftCard
import app.garlerex.keyboard.ui.sync.QrCodec
import app.garlerex.keyboard.ui.sync.QrScannerBox
import app.garlerex.keyboard.ui.theme.RelayTheme
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Sync pane. A status card ("Syncing with your computer" / "Not paired yet") sits above the
 * pairing actions:
 *  - "Scan your computer's code" — camera pairing.
 *  - "Show a code instead" — shows this phone's code as a QR.
 *  - a paste field for the computer's code.
 * When paired the actions become "Sync now", "Scan a computer's code", "Show this phone's code"
 * and "Stop syncing".
 */
@Composable
fun SyncScreen(showHeader: Boolean = false, onDone: () -> Unit = {}) {
    val c = RelayTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One SyncKeyStore per composition; remember keeps recomposition from building a new one, and
    // every helper below reads and writes through this instance.
    val store = remember { SyncKeyStore(context) }

    // Seeded from the store once; after that it only changes when refresh copies store.paired back
    // in, so code that alters the store must call refresh or the pane will show the old state.
    val paired = remember { mutableStateOf(store.paired) }
    // Computed only on first composition; later values come from refresh, join's messages or the
    // Sync now handler, never from recomputing statusLine here.
    val statusText = remember { mutableStateOf(statusLine(context, store)) }
    val phoneCode = remember { mutableStateOf<String?>(null) } // QR shown for the computer
    val codeInput = remember { mutableStateOf("") }
    val scanning = remember { mutableStateOf(false) }

    // Full-screen camera; returns here once the computer's code is read.
    if (scanning.value) {
        // While scanning, the camera view replaces the whole pane, and the return below skips the
        // normal layout for this composition.
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Scanning is switched off before join runs, so the next recomposition returns to the
            // main pane and shows join's status, whether it succeeded or failed.
            QrScannerBox(onCode = { scanned ->
                scanning.value = false
                join(store, context, scope, statusText, paired, scanned)
            })
            Row(
                Modifier.fillMaxWidth().background(Color(0x59000000)).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Scan your computer's pairing code", Modifier.weight(1f), color = Color.White,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Closing only clears the flag; nothing is saved and the pairing state is left as
                // it was.
                Text("Close", Modifier.padding(8.dp).clickable { scanning.value = false }, color = Color.White)
            }
        }
        // Early exit from the composable; the Column below is composed only when not scanning.
        return
    }

    // Top padding grows from 20 to 44 dp when the header row is shown.
    Column(
        modifier = Modifier.fillMaxSize().background(c.ground)
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = if (showHeader) 44.dp else 20.dp, end = 20.dp, bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (showHeader) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text("Sync", color = c.ink, fontSize = 30.sp, fontFamily = FontFamily.Serif,
                    fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                Text("Done", color = c.accent, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { onDone() })
            }
        }

        // The state glyph: phone ↔ PC with a line (the cross-device illustration).
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center,
            modifier = Modifier.fillMaxWidth()) {
            // The same paired flag drives both tiles, so phone and computer always render in the
            // same state.
            HeroGlyph(paired.value)
            Box(Modifier.height(1.dp).width(60.dp).background(c.line))
            HeroGlyph(paired.value, pc = true)
        }

        // ── Status card ──────────────────────────────────────────────────────────────────────
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // RoundedCornerShape(50) makes the 8 dp box a round dot, green when paired and the
                // theme's sub colour otherwise.
                Box(Modifier.size(8.dp).background(
                    if (paired.value) Color(0xFF2E7D50) else c.sub, RoundedCornerShape(50)))
                Text(
                    if (paired.value) "Syncing with your computer" else "Not paired yet",
                    color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
            Text(
                if (paired.value) "Zero-knowledge: only encrypted data ever travels."
                else "Pair once and your vault follows you to the desktop.",
                color = c.sub, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp),
            )
            Text(statusText.value, color = c.sub, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        }

        // The two branches below swap on the paired state; the phone-code card after them is
        // outside both, so a shown code stays visible across the switch.
        if (!paired.value) {
            // ── Not paired: pairing choices ───────────────────────────────────────────────
            Text("Link this phone", color = c.sub, fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 2.dp))
            SoftCard(Modifier.fillMaxWidth(), padding = PaddingValues(0.dp)) {
                SyncRow(Icons.Filled.QrCodeScanner, "Scan your computer's code",
                    onClick = { scanning.value = true })
            }
            Text(
                "On your computer: open Relay Desktop → Sync → Pair a computer, then point your " +
                    "camera at the QR code it shows.",
                color = c.sub, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp, bottom = 4.dp),
            )

            // The inverse flow: show this phone's pairing code as a QR so the desktop can scan it.
            SoftCard(Modifier.fillMaxWidth(), padding = PaddingValues(0.dp)) {
                // This path creates a fresh pairing on the phone and shows it, rather than reading
                // one from the computer.
                SyncRow(Icons.Filled.QrCode, "Show a code instead",
                    onClick = { startPairing(store, context, phoneCode, paired, statusText) })
            }
            Text(
                "Keep this private. Anyone who scans it can sync your vault. Your files " +
                    "themselves stay end-to-end encrypted.",
                color = c.sub, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp, bottom = 4.dp),
            )

            // No-camera fallback: paste the computer's code.
            Text("Or paste the code", color = c.sub, fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 6.dp))
            // The field keeps whatever the user typed until a join succeeds, so a rejected code
            // can be corrected in place.
            OutlinedTextField(
                value = codeInput.value,
                onValueChange = { codeInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Pairing code") },
            )
            Spacer(Modifier.height(4.dp))
            // The button is disabled for empty or whitespace-only input; any other text is handed
            // to join, and decoding decides whether it is valid.
            TextButton(
                onClick = {
                    if (join(store, context, scope, statusText, paired, codeInput.value)) {
                        // Cleared only on success; on failure join has already set an error
                        // message and the text stays.
                        codeInput.value = ""
                    }
                },
                enabled = codeInput.value.isNotBlank(),
            ) { Text("Pair", color = c.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
        } else {
            // ── Paired: the management card ───────────────────────────────────────────────
            SoftCard(Modifier.fillMaxWidth(), padding = PaddingValues(0.dp)) {
                // Runs in the screen's coroutine scope, so the status changes to "Syncing…" before
                // the suspending sync starts.
                SyncRow(Icons.Filled.Sync, "Sync now", onClick = {
                    scope.launch {
                        statusText.value = "Syncing…"
                        syncNowAndRefresh(context, statusText, store, paired)
                    }
                })
                HorizontalDivider(Modifier.padding(start = 52.dp), color = c.line)
                SyncRow(Icons.Filled.QrCodeScanner, "Scan a computer's code",
                    onClick = { scanning.value = true })
                HorizontalDivider(Modifier.padding(start = 52.dp), color = c.line)
                // Re-encodes the stored id and key instead of creating a new pairing, so another
                // computer joins the existing sync.
                SyncRow(Icons.Filled.QrCode, "Show this phone's code", onClick = {
                    phoneCode.value = SyncPairing.encode(SyncPairing.Pairing(store.syncId ?: "", store.key ?: ""))
                })
                HorizontalDivider(Modifier.padding(start = 52.dp), color = c.line)
                // The order matters: unpair the store, cancel scheduled work, drop any shown code,
                // then refresh so the paired flag flips and the not-paired branch appears.
                SyncRow(Icons.Filled.Cancel, "Stop syncing", color = Color(0xFFD03434), onClick = {
                    store.unpair()
                    SyncScheduler.cancel(context)
                    phoneCode.value = null
                    refresh(store, context, paired, statusText)
                })
            }
            Text(
                "Adding a laptop or another PC? Either scan the code it shows (Relay Desktop → " +
                    "Sync → Show pairing code) or show this phone's code and paste it there. " +
                    "Every computer joins the same sync.",
                color = c.sub, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp),
            )
        }

        // Render the phone's code as a QR to scan (with the raw string beneath).
        phoneCode.value?.let { code ->
            SoftCard(Modifier.fillMaxWidth()) {
                Text("Scan this on your computer", color = c.ink, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold)
                // Keyed on the code string, so the QR bitmap is only generated again when a
                // different code is shown.
                val bitmap = remember(code) { QrCodec.bitmap(code) }
                // If QrCodec.bitmap returns null, no image is drawn and only the raw code text
                // below remains.
                bitmap?.let { qr ->
                    Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                        Image(
                            bitmap = qr.asImageBitmap(),
                            contentDescription = "Pairing QR",
                            modifier = Modifier.size(220.dp)
                                .background(Color.White, RoundedCornerShape(12.dp)).padding(8.dp),
                        )
                    }
                }
                // The raw string is printed in monospace so it can be copied into the computer's
                // paste field when scanning isn't possible.
                Text(code, color = c.sub, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                Text(
                    "Keep this private — anyone who scans it can sync your vault. Your files " +
                        "stay end-to-end encrypted.",
                    color = c.sub, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
}

@Composable
private fun SyncRow(icon: ImageVector, label: String, color: Color? = null, onClick: () -> Unit) {
    val c = RelayTheme.colors
    val tint = color ?: c.accent
    Row(
        Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null content description because the label next to it already carries the
        // meaning.
        Icon(icon, null, tint = tint, modifier = Modifier.size(20.dp))
        Text(label, color = tint, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 16.dp))
    }
}

/** The hero state-glyph: a phone tile, or a computer tile. */
@Composable
private fun HeroGlyph(filled: Boolean, pc: Boolean = false) {
    val c = RelayTheme.colors
    Box(
        Modifier.size(64.dp).background(c.card, RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(if (pc) "🖥" else "📱", fontSize = 26.sp)
    }
}

/**
 * The branches are checked in order: unpaired wins, then a positive lastSyncedMillis is formatted
 * as a short date and time in the default locale, and a paired store with a timestamp of 0 yields
 * "Paired.".
 */
internal fun statusLine(context: android.content.Context, ks: SyncKeyStore): String = when {
    !ks.paired -> "Not paired."
    ks.lastSyncedMillis > 0L ->
        "Last synced ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ks.lastSyncedMillis))}"
    else -> "Paired."
}

/**
 * Copies the store's current paired flag and status line into the screen's state; it is the single
 * place both values are reloaded together.
 */
internal fun refresh(store: SyncKeyStore, context: android.content.Context,
                     paired: MutableState<Boolean>, statusText: MutableState<String>) {
    paired.value = store.paired
    statusText.value = statusLine(context, store)
}

/** Pair as the master: mint and persist a new pairing, then show it as this phone's code. */
private fun startPairing(store: SyncKeyStore, context: android.content.Context,
                         phoneCode: MutableState<String?>, paired: MutableState<Boolean>,
                         statusText: MutableState<String>) {
    // The pairing is saved before it is encoded and shown, so the code on screen always matches
    // what the store holds.
    val pairing = SyncPairing.create()
    store.savePairing(pairing.id, pairing.key)
    phoneCode.value = SyncPairing.encode(pairing)
    // Periodic sync is scheduled right after saving, while refresh marks the screen paired; unlike
    // join, confirmPairing is not called on this path.
    SyncScheduler.schedulePeriodic(context)
    refresh(store, context, paired, statusText)
}

private fun join(store: SyncKeyStore, context: android.content.Context, scope: CoroutineScope,
                 statusText: MutableState<String>, paired: MutableState<Boolean>, code: String): Boolean {
    // A null decode means the text was not a usable pairing code; nothing is saved or scheduled in
    // that case.
    val decoded = SyncPairing.decode(code)
    if (decoded == null) {
        statusText.value = "That code didn't work — check it and try again."
        return false
    }
    // Saving and then confirming adopts the computer's id and key as this phone's pairing.
    store.savePairing(decoded.id, decoded.key)
    store.confirmPairing()
    SyncScheduler.schedulePeriodic(context)
    // refresh runs first to update the paired flag; the next line then replaces the status line it
    // set with an interim message.
    refresh(store, context, paired, statusText)
    statusText.value = "Paired. Syncing…"
    // The first sync runs in the background; join returns true immediately, before the sync
    // finishes.
    scope.launch {
        // runCatching swallows any sync failure, so the refresh after it always runs and replaces
        // "Paired. Syncing…" with the store's status line.
        runCatching { SyncEngine.syncNow(context, SyncTransportProvider.resolve(context)) }
        refresh(store, context, paired, statusText)
    }
    return true
}
