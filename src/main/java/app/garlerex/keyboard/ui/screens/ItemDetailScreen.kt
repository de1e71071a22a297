/*
 * Renders a full-screen edit sheet for one vault item and turns the user's edits into a single
 * updated copy of it, handed back through onSave together with the chosen section. Editable state
 * is seeded from the item and keyed on its id, so edits survive recomposition and reset only when
 * a different item is shown. Nothing is written until Done builds the new item with copy; Cancel
 * and dismissal simply drop the local state. Image and PDF items get links that copy the stored
 * file into the cache, wrap it in a FileProvider URI and launch a viewer or share chooser, and
 * image items also get a thumbnail decoded off the main thread. Text items can open a large
 * display dialog, and deletion passes through a confirmation dialog before onDelete is called.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import app.garlerex.keyboard.data.ClipboardCopy
import app.garlerex.keyboard.data.VaultFileStore
import app.garlerex.keyboard.domain.DigitGrouping
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.ui.rememberHaptics
import app.garlerex.keyboard.ui.components.LocationSearch
import app.garlerex.keyboard.ui.components.ResolvedLocationCard
import app.garlerex.keyboard.ui.components.SensitiveGate
import app.garlerex.keyboard.ui.components.SoftCard
import app.garlerex.keyboard.ui.theme.RelayTheme
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The detail sheet for every card. `onSave` receives the updated item
 * (name/text/sensitive/pinned, coords for a location) plus the section it now
 * lives in. The sheet mutates nothing itself.
 *
 * Inputs are always live, so name + text are editable the moment the sheet opens.
 */
@Composable
fun ItemDetailScreen(
    item: VaultItem,
    sections: List<String>,
    currentSection: String,
    onDismiss: () -> Unit,
    onSave: (updated: VaultItem, section: String) -> Unit,
    onDelete: () -> Unit,
) {
    val colors = RelayTheme.colors
    val context = LocalContext.current
    val haptics = rememberHaptics()
    // Coroutines launched from this scope, such as the geocode lookup and the document copies, are
    // tied to this composition and are cancelled when the sheet leaves it.
    val scope = rememberCoroutineScope()

    // These flags choose which sections render; an item whose kind matches none of them only gets
    // name, category, the two switches and delete.
    val isText = item.kind == VaultKind.Text
    val isLoc = item.kind == VaultKind.Location
    val isDocFile = item.kind == VaultKind.Image || item.kind == VaultKind.Pdf

    // Keyed on item.id, so each field keeps its edits across recomposition and is reseeded from
    // the item only when a different id arrives.
    val label = remember(item.id) { mutableStateOf(item.label) }
    // A null payload text becomes "" for the text field; Done turns a blank body back into null.
    val body = remember(item.id) { mutableStateOf(item.payload.text ?: "") }
    val sensitive = remember(item.id) { mutableStateOf(item.sensitive) }
    val pinned = remember(item.id) { mutableStateOf(item.pinned) }
    // Seeded from the currentSection argument, not from the item, so a new currentSection with the
    // same id does not reset the pick.
    val section = remember(item.id) { mutableStateOf(currentSection) }
    // Coordinates of the location pin.
    val pinLat = remember(item.id) { mutableStateOf(item.payload.lat) }
    // Both coordinates can be null until a geocode sets them; Done rebuilds the maps link only
    // when both are present.
    val pinLng = remember(item.id) { mutableStateOf(item.payload.lng) }

    // These flags are not keyed on the id, so an open menu or dialog stays open if the item
    // changes underneath.
    val showSectionMenu = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    // Set only after SensitiveGate passes on the "Show it big" row; it drives ShowLargeDialog
    // below.
    val showBig = remember { mutableStateOf(false) }

    // Doc preview thumbnail (images only).
    val preview = remember(item.id) { mutableStateOf<Bitmap?>(null) }
    // Restarts whenever the id changes; for any kind other than Image it does nothing, so PDFs
    // never get a thumbnail and preview stays null.
    LaunchedEffect(item.id) {
        if (item.kind == VaultKind.Image) {
            // The thumbnail copy goes into its own doc_preview cache folder, apart from the
            // doc_share folder used by view and share.
            val tmp = File(context.cacheDir, "doc_preview")
            // Without a stored file name the id is used, e.g. id 42 gives "42.jpg".
            val name = item.payload.fileName ?: "${item.id}.jpg"
            // The copy and the decode run off the main thread.
            withContext(Dispatchers.IO) {
                // materializeTo yields a path or null; a null path, a failed decode or a thrown
                // error all leave preview null, and then no Image is drawn.
                VaultFileStore.materializeTo(context, item.id, tmp, name)?.let { path ->
                    runCatching { BitmapFactory.decodeFile(path) }.getOrNull()
                }
            }?.let { preview.value = it }
        }
    }

    // A name of only spaces, e.g. "   ", disables Done; the saved label is trimmed.
    val canSave = !label.value.isBlank()

    // Turning off the platform default width lets the sheet fill the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(colors.ground)) {
            // Header: Cancel, title, Done.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel only dismisses; the local state is never written anywhere, so edits are
                // dropped.
                TextButton(onClick = onDismiss) { Text("Cancel", color = colors.sub) }
                Text(
                    "Edit item",
                    color = colors.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                )
                // Done builds the saved item. For a location with both coordinates set, the maps
                // query link is rebuilt from the pin, e.g. 51.5 and -0.12 give q=51.5,-0.12;
                // otherwise the stored link is kept. Coordinates are replaced only for locations,
                // and Done itself never calls onDismiss.
                TextButton(
                    onClick = {
                        haptics.success()
                        val mapsUrl = if (isLoc && pinLat.value != null && pinLng.value != null) {
                            "https://maps.google.com/?q=${pinLat.value},${pinLng.value}"
                        } else item.payload.mapsUrl
                        onSave(
                            item.copy(
                                label = label.value.trim(),
                                sensitive = sensitive.value,
                                pinned = pinned.value,
                                payload = item.payload.copy(
                                    text = body.value.ifBlank { null },
                                    mapsUrl = mapsUrl,
                                    lat = if (isLoc) pinLat.value else item.payload.lat,
                                    lng = if (isLoc) pinLng.value else item.payload.lng,
                                ),
                            ),
                            section.value,
                        )
                    },
                    enabled = canSave,
                ) { Text("Done", color = if (canSave) colors.accent else colors.sub.copy(alpha = 0.5f)) }
            }

            // The scrolling body holding every section, with 18dp between them.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // Preview plus the View/Share links. Every doc open goes
                // through SensitiveGate.
                if (isDocFile) {
                    Column {
                        // The thumbnail appears only once the background decode has set preview.
                        preview.value?.let {
                            Image(
                                bitmap = it.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.fillMaxWidth().height(200.dp).padding(bottom = 10.dp),
                            )
                        }
                        // The gate checks item.sensitive, the stored flag, so flipping the
                        // Sensitive switch here has no effect on this gate until the item is saved
                        // and shown again.
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable { SensitiveGate.require(context, item.sensitive) { viewFullDocument(item, scope, context) } }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Filled.Visibility, null, Modifier.padding(end = 10.dp), tint = colors.ink)
                            Text("View full document", color = colors.ink, fontSize = 15.sp)
                        }
                        // Same gate and the same stored flag as the view row; the copy and the
                        // chooser launch happen only after it passes.
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable { SensitiveGate.require(context, item.sensitive) { shareAttach(item, scope, context) } }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Filled.Share, null, Modifier.padding(end = 10.dp), tint = colors.ink)
                            Text("Share / Attach to email", color = colors.ink, fontSize = 15.sp)
                        }
                    }
                }

                SheetSection("Name") {
                    // Every keystroke updates label, which immediately recomputes canSave for the
                    // Done button.
                    OutlinedTextField(value = label.value, onValueChange = { label.value = it }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                }

                // The body field is shown only for text and location items; for other kinds body
                // still holds the original text and is saved back unchanged, except that a blank
                // value is saved as null.
                if (isText || isLoc) {
                    // The same body field serves as the address for locations and as free text for
                    // text items.
                    SheetSection(if (isLoc) "Address" else "Details") {
                        OutlinedTextField(value = body.value, onValueChange = { body.value = it }, modifier = Modifier.fillMaxWidth(), singleLine = false, maxLines = 8, minLines = 2)
                        if (isLoc) {
                            Spacer(Modifier.height(8.dp))
                            // Geocode the address into the embedded map; the
                            // user can still drag the pin to the exact spot.
                            TextButton(onClick = {
                                val q = body.value.trim()
                                if (q.isNotEmpty()) {
                                    scope.launch {
                                        // A null result leaves the pin where it was; the success
                                        // haptic fires only when a match moved it.
                                        LocationSearch.find(context, q)?.let {
                                            pinLat.value = it.lat
                                            pinLng.value = it.lng
                                            haptics.success()
                                        }
                                    }
                                }
                            }) { Text("Find on map ->", color = colors.accent, fontSize = 12.sp) }
                            // The card is given the live address text and pin coordinates and
                            // redraws whenever either changes.
                            ResolvedLocationCard(body.value, pinLat.value, pinLng.value, Modifier.fillMaxWidth())
                            Text(
                                "Drag the map to move the pin. The dropped location is what gets sent.",
                                color = colors.sub, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp),
                            )
                        }
                        // Offered only for text items with non-blank content, and opened behind
                        // the same stored-flag gate as the document links.
                        if (isText && body.value.isNotBlank()) {
                            Spacer(Modifier.height(8.dp))
                            Row(
                                Modifier.fillMaxWidth()
                                    .clickable { SensitiveGate.require(context, item.sensitive) { showBig.value = true } }
                                    .padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(Icons.Filled.ZoomIn, null, Modifier.padding(end = 10.dp), tint = colors.ink)
                                Text("Show it big", color = colors.ink, fontSize = 15.sp)
                            }
                        }
                    }
                }

                // Category — move the card to another section.
                SheetSection("Category") {
                    // Shows the section picked so far; tapping anywhere on the row opens the menu.
                    Row(
                        Modifier.fillMaxWidth().clickable { showSectionMenu.value = true }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(section.value, color = colors.ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        Icon(Icons.Filled.MoreHoriz, null, tint = colors.sub)
                    }
                    // Items follow the order of sections; an empty list gives an empty menu. A
                    // pick only changes local state, which leaves through onSave.
                    DropdownMenu(expanded = showSectionMenu.value, onDismissRequest = { showSectionMenu.value = false }) {
                        sections.forEach { s ->
                            DropdownMenuItem(
                                text = { Text(s) },
                                onClick = { section.value = s; showSectionMenu.value = false },
                            )
                        }
                    }
                }

                // Both switches change only local state; their values reach the item through Done.
                SoftCard(Modifier.fillMaxWidth()) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Sensitive (needs biometrics to send)", color = colors.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        Switch(checked = sensitive.value, onCheckedChange = { sensitive.value = it; haptics.selection() })
                    }
                    HorizontalDivider(color = colors.line, modifier = Modifier.padding(vertical = 8.dp))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Pinned near the top", color = colors.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        Switch(checked = pinned.value, onCheckedChange = { pinned.value = it; haptics.selection() })
                    }
                }

                // Tapping only raises the confirmation; nothing is deleted here.
                Row(
                    Modifier.fillMaxWidth().clickable { confirmDelete.value = true }.padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Delete, null, Modifier.padding(end = 10.dp), tint = Color(0xFFB3261E))
                    Text("Delete item", color = Color(0xFFB3261E), fontSize = 15.sp)
                }

                Spacer(Modifier.height(24.dp))
            }
        }
    }

    if (confirmDelete.value) {
        // Drawn outside the sheet's own Dialog; confirm clears the flag before calling onDelete,
        // so the dialog does not linger if the caller keeps the sheet open.
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Delete this item?") },
            text = { Text("This removes the card and its file from the vault. This can't be undone.") },
            confirmButton = {
                TextButton(onClick = { haptics.warning(); confirmDelete.value = false; onDelete() }) {
                    Text("Delete", color = Color(0xFFFF6B6E))
                }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Cancel") } },
        )
    }

    // The title falls back to the stored label when the name field is blank; value and sensitive
    // are the live edits, not the stored ones.
    if (showBig.value) ShowLargeDialog(
        title = label.value.ifBlank { item.label },
        value = body.value,
        sensitive = sensitive.value,
        onDismiss = { showBig.value = false },
    )
}

/** Fullscreen large display of a value, for typing into the app's own
 *  keypad; all-digit values are shown digit-grouped. */
@Composable
private fun ShowLargeDialog(title: String, value: String, sensitive: Boolean, onDismiss: () -> Unit) {
    val colors = RelayTheme.colors
    val context = LocalContext.current
    // Grouping applies only when every character is a digit or whitespace and at least one is not
    // whitespace, e.g. "1234 5678" is grouped while "", "   " and "12-34" are shown as given.
    val shown = if (value.all { it.isDigit() || it.isWhitespace() } && value.any { !it.isWhitespace() }) {
        DigitGrouping.group(value)
    } else value
    androidx.compose.ui.window.Dialog(
        onDismissRequest = onDismiss,
        properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // A fixed near-black background is used regardless of the app theme.
        Column(
            Modifier.fillMaxSize().background(Color(0xFF0A0A0A)).padding(24.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                TextButton(onClick = onDismiss) { Text("Done", color = Color(0xFFB8C8CE), fontWeight = FontWeight.SemiBold) }
            }
            Column(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.Center) {
                androidx.compose.material3.Text(
                    title, color = Color(0xFF9E9E9E), fontSize = 15.sp,
                    modifier = Modifier.padding(bottom = 16.dp),
                )
                // Length is measured after grouping, e.g. a 30-character string gets 32sp with a
                // 40sp line height, a 20-character one 44sp with 55sp.
                val size = if (shown.length > 24) 32.sp else 44.sp
                androidx.compose.material3.Text(
                    shown,
                    color = Color.White,
                    fontSize = size,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                    lineHeight = size * 1.25f,
                )
            }
            // Pinned below the centred value because the middle column takes all remaining height
            // through weight.
            androidx.compose.material3.Text(
                "Type this into the app's own keypad.",
                color = Color(0xFF9E9E9E), fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 16.dp),
            )
            // Copy from inside the dialog; see ClipboardCopy.
            TextButton(
                onClick = { ClipboardCopy.copy(context, title, value, sensitive) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Filled.ContentCopy, null, Modifier.padding(end = 8.dp), tint = colors.accent)
                Text("Copy", color = colors.accent, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Wraps each body section in a grey heading above a full-width SoftCard, running the caller's
 * content inside the card.
 */
@Composable
private fun SheetSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    val colors = RelayTheme.colors
    Column {
        // A grey section heading above the card.
        Text(title, color = colors.sub, fontSize = 15.sp, fontWeight = FontWeight.Normal, modifier = Modifier.padding(bottom = 8.dp))
        SoftCard(Modifier.fillMaxWidth()) { content() }
    }
}

/** The share filename for an attached doc — `.pdf` or `.jpg` by kind. */
fun shareFileName(item: VaultItem): String = item.payload.fileName
    ?: "${item.id}.${if (item.kind == VaultKind.Pdf) "pdf" else "jpg"}"

fun shareMimeType(item: VaultItem): String = item.payload.mime
    ?: if (item.kind == VaultKind.Pdf) "application/pdf" else "image/*"

/**
 * Copies the stored file into the doc_share cache folder on the IO dispatcher, stopping quietly if
 * no path comes back, then opens it through a FileProvider content URI. The authority string must
 * match the provider declared for the app, or getUriForFile throws. The viewer receives read
 * access through the grant flag, and runCatching keeps a missing viewer app from crashing the
 * sheet.
 */
private fun viewFullDocument(item: VaultItem, scope: CoroutineScope, context: Context) {
    val name = shareFileName(item)
    scope.launch {
        val path = withContext(Dispatchers.IO) {
            VaultFileStore.materializeTo(context, item.id, File(context.cacheDir, "doc_share"), name)
        } ?: return@launch
        val uri = FileProvider.getUriForFile(context, "app.garlerex.keyboard.files", File(path))
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, shareMimeType(item))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }
    }
}

/**
 * Uses the same copy and URI steps as viewFullDocument, then sends the file as EXTRA_STREAM
 * through a system chooser. The read grant is added to both the inner send intent and the chooser
 * so that the target picked from the chooser can read the URI.
 */
private fun shareAttach(item: VaultItem, scope: CoroutineScope, context: Context) {
    val name = shareFileName(item)
    scope.launch {
        val path = withContext(Dispatchers.IO) {
            VaultFileStore.materializeTo(context, item.id, File(context.cacheDir, "doc_share"), name)
        } ?: return@launch
        val uri = FileProvider.getUriForFile(context, "app.garlerex.keyboard.files", File(path))
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType(shareMimeType(item))
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                "Share / Attach to email",
            ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }
}
