/*
 * Shows a full-screen dialog where the user reviews and edits a scanned document draft before it
 * is saved. The caller's draft is copied into local Compose state, and every field edit replaces
 * it with a modified copy. The current copy goes back through onSave or onCancel, or through
 * onConfirmSave after the merge prompt. The private helpers below only lay out parts of this one
 * screen: banners, section cards, text fields with confidence icons, and toggle rows. PersonChip,
 * readDraft and writeDraft are internal, so code outside this file can use them too.
 */
package app.garlerex.keyboard.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.garlerex.keyboard.data.DocumentIntake
import app.garlerex.keyboard.data.DocumentIntake.ExtraField
import app.garlerex.keyboard.data.DocumentIntake.FieldConfidence
import app.garlerex.keyboard.data.DocumentIntake.ScanDraft
import app.garlerex.keyboard.ui.components.SensitiveHint
import app.garlerex.keyboard.ui.rememberHaptics
import app.garlerex.keyboard.ui.theme.RelayTheme

/**
 * The Docs review sheet: everything the scan produced, editable before it is saved. The details
 * can be saved as keyboard tiles, the scan photo as a sendable document image, or both.
 */
@Composable
fun ScanReviewSheet(
    draft: ScanDraft,
    people: List<String>,
    onSave: (ScanDraft) -> Unit,
    onCancel: (ScanDraft) -> Unit,
    /** When non-null and the draft offers a merge with the previous scan, a confirmation alert
     *  is shown; only once the user confirms does [onConfirmSave] fire, with the merge offer
     *  cleared on the draft. */
    onConfirmSave: ((ScanDraft) -> Unit)? = null,
) {
    val c = RelayTheme.colors
    val haptics = rememberHaptics()
    // The local copy is keyed on draft.id, so a draft with a new id resets the sheet. A new draft
    // object with the same id is ignored here, and the user's edits are kept.
    val draftState = remember(draft.id) { mutableStateOf(draft) }
    var d by draftState
    // The merge prompt opens as soon as the sheet appears if the draft arrives with the merge
    // offer set. Like the draft copy, it resets only when the id changes.
    var showConfirm by remember(draft.id) { mutableStateOf(draft.offerMergeWithPrevious) }
    var showAddMoreMenu by remember(draft.id) { mutableStateOf(false) }
    // Inside a paged run, say which scan this is.
    val idx = d.queueIndex
    // For example, queueIndex 2 with queueTotal 3 gives "Review scan (2 of 3)". A null index, or a
    // total that is null, 0 or 1, gives the plain title.
    val sheetTitle = if (idx != null && (d.queueTotal ?: 0) > 1)
        "Review scan ($idx of ${d.queueTotal})"
    else
        "Review scan"
    // Recomputed only when the local draft changes, so it always reflects the latest edits and
    // toggles.
    val tiles = remember(d) { DocumentIntake.tileFields(d) }
    // Save needs a title that is not blank after trimming, and at least one save target switched
    // on. A title of "  " or both toggles off disables Save.
    val canSave = d.title.trim().isNotEmpty() && (d.saveDetailsAsText || d.saveDocumentImage)
    // Full-screen overlay rather than a platform-width dialog.
    Dialog(
        onDismissRequest = { onCancel(d) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Fixed header row, then a scrolling body below it, so Cancel and Save stay in view while
        // the user scrolls the fields.
        Column(Modifier.fillMaxSize().background(c.ground)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel hands back the edited draft, not the one passed in, so the caller sees
                // the user's changes even on cancel.
                TextButton(onClick = { haptics.selection(); onCancel(d) }) { Text("Cancel", color = c.sub) }
                Text(
                    sheetTitle,
                    modifier = Modifier.weight(1f),
                    color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                )
                // Save passes the current local draft straight to onSave; the merge prompt further
                // down has its own path.
                TextButton(
                    onClick = { haptics.success(); onSave(d) },
                    enabled = canSave,
                ) { Text("Save", color = c.ink, fontWeight = FontWeight.SemiBold) }
            }

            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp).padding(bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The scan preview is drawn only when the draft carries a bitmap, and its height
                // is capped at 160dp.
                d.previewBitmap?.let { bmp ->
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Image(
                            bitmap = bmp.asImageBitmap(), contentDescription = null,
                            modifier = Modifier.heightIn(max = 160.dp).background(c.card, RoundedCornerShape(10.dp)),
                        )
                    }
                }
                // A quality warning, when present, shows in amber above the read-status banner.
                d.qualityWarning?.let { warn ->
                    BannerLine(warn, Icons.Filled.Warning, Color(0xFFB8860B))
                }
                // Tell the truth about what was read: a checked MRZ is done, but a card whose
                // lines were only recognised by the scanner still needs a glance by the user.
                StatusBanner(d)

                SectionCard("Name this document") {
                    OutlinedTextField(
                        value = d.title,
                        onValueChange = { v -> d = d.copy(title = v) },
                        placeholder = { Text("Passport, ID card, Visa…") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                // Attribute the scan to a person. "Mine" leaves it unassigned. Offered only once
                // at least one person is set up.
                if (people.isNotEmpty()) {
                    SectionCard("Whose is this?") {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            item {
                                // "Mine" counts as selected whenever the draft has no person, and
                                // tapping it clears any person chosen before.
                                PersonChip("Mine", selected = d.person == null) { d = d.copy(person = null) }
                            }
                            // Each person entry gets the shared draft state itself rather than a
                            // copy, so it reads and writes the same value as the rest of the
                            // sheet.
                            items(people.size) { i -> ScanPersonItem(people, draftState, i) }
                        }
                    }
                }

                SectionCard(
                    "Details: fix or fill anything the scan missed",
                    subtitle = "Blank fields are simply left out. The scan photo is always kept, so one keyboard tap sends the details and the scan together.",
                ) {
                    // Confidence is looked up by a string key that must match the key the scan
                    // used. A missing key gives null, and then no icon is shown.
                    FieldRow("Document number", d.number, d.fieldConfidence["number"]) { d = d.copy(number = it) }
                    FieldRow("Name on document", d.nameOnDocument, d.fieldConfidence["nameOnDocument"]) { d = d.copy(nameOnDocument = it) }
                    FieldRow("Nationality", d.nationality, d.fieldConfidence["nationality"]) { d = d.copy(nationality = it) }
                    FieldRow("Date of birth", d.dob, d.fieldConfidence["dob"]) { d = d.copy(dob = it) }
                    FieldRow("Expiry date", d.expiry, d.fieldConfidence["expiry"]) { d = d.copy(expiry = it) }
                }

                // Show the extra fields the scan filled in (or the user added), and offer the
                // rest from an add menu rather than as a wall of mostly-empty fields.
                val shownExtras = ExtraField.values().filter {
                    // An extra field is shown if it holds text or the user added it from the menu.
                    // A scanned field the user clears completely, and never added, moves back into
                    // the add menu on the next recomposition.
                    DocumentIntake.extraValue(d, it).isNotEmpty() || it.key in d.manuallyAddedFields
                }
                // The two lists always split ExtraField with no overlap, so each extra field is
                // either shown here or offered in the menu, never both.
                val remainingExtras = ExtraField.values().filter { it !in shownExtras }
                if (shownExtras.isNotEmpty() || remainingExtras.isNotEmpty()) {
                    SectionCard(
                        "More details",
                        subtitle = "Only the fields the scan actually found are shown by default -- add any more you'd like to save.",
                    ) {
                        // Edits go through setExtra, since each extra field maps to its own
                        // property on the draft.
                        shownExtras.forEach { f ->
                            FieldRow(f.label, DocumentIntake.extraValue(d, f), d.fieldConfidence[f.key]) { v ->
                                d = setExtra(d, f, v)
                            }
                        }
                        if (remainingExtras.isNotEmpty()) {
                            // The Box anchors the dropdown menu to the "Add another field" row.
                            Box {
                                Row(
                                    Modifier.clickable { showAddMoreMenu = true }.padding(vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(
                                        Icons.Filled.AddCircle, null,
                                        tint = c.accent, modifier = Modifier.size(18.dp),
                                    )
                                    // A zero-height spacer whose start padding adds a 6dp gap
                                    // between the icon and the text.
                                    Spacer(Modifier.height(0.dp).padding(start = 6.dp))
                                    Text("Add another field", color = c.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                }
                                DropdownMenu(
                                    expanded = showAddMoreMenu,
                                    onDismissRequest = { showAddMoreMenu = false },
                                ) {
                                    // Picking a field only records its key as manually added. That
                                    // alone makes it appear in the list above as an empty field
                                    // and drops it from this menu.
                                    remainingExtras.forEach { f ->
                                        DropdownMenuItem(
                                            text = { Text(f.label) },
                                            onClick = {
                                                d = d.copy(manuallyAddedFields = d.manuallyAddedFields + f.key)
                                                showAddMoreMenu = false
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // Shared hint component placed between the detail fields and the save options.
                SensitiveHint()

                SectionCard("Save as") {
                    ToggleRow(
                        "Details as text (each field becomes a keyboard tile)",
                        d.saveDetailsAsText,
                    ) { d = d.copy(saveDetailsAsText = it) }
                    ToggleRow(
                        "Document image (sendable from Docs)",
                        d.saveDocumentImage,
                    ) { d = d.copy(saveDocumentImage = it) }
                    // The tile list is built whether or not text saving is on; it is only
                    // summarised while that toggle is on. For example, one tile gives "Will add 1
                    // tile: <label>", and two give "tiles" joined by commas.
                    if (d.saveDetailsAsText && tiles.isNotEmpty()) {
                        Text(
                            "Will add ${tiles.size} tile${if (tiles.size == 1) "" else "s"}: ${tiles.joinToString { it.second }}",
                            color = c.sub, fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }

    // The prompt needs both the flag and the callback; with no onConfirmSave it never appears.
    // Closing it either way clears the flag and the draft's merge offer. "Save anyway" only sends
    // a cleared copy to onConfirmSave and leaves the local draft unchanged.
    if (showConfirm && onConfirmSave != null) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = {
                showConfirm = false
                d = d.copy(offerMergeWithPrevious = false)
            },
            confirmButton = {
                TextButton(onClick = {
                    showConfirm = false
                    haptics.success()
                    onConfirmSave(d.copy(offerMergeWithPrevious = false))
                }) { Text("Save anyway") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showConfirm = false
                    d = d.copy(offerMergeWithPrevious = false)
                }) { Text("Cancel") }
            },
            title = { Text("Looks like you've got one of these saved already") },
            text = { Text("You scanned a document with the same name earlier in this session. To keep them together, save them as one set (still sendable one tap at a time from the docs tray) instead of saving this as another loose document.") },
        )
    }
}

/** Apply a text edit to the draft field the given [ExtraField] maps to. */
private fun setExtra(d: ScanDraft, f: ExtraField, value: String): ScanDraft = when (f) {
    // The when has no else branch, so Kotlin requires a branch for every ExtraField value; adding
    // a value to that enum will not compile until it is mapped here.
    ExtraField.PersonalNumber -> d.copy(personalNumber = value)
    ExtraField.IssueDate -> d.copy(issueDate = value)
    ExtraField.PlaceOfBirth -> d.copy(placeOfBirth = value)
    ExtraField.Sex -> d.copy(sex = value)
    ExtraField.IssuingAuthority -> d.copy(issuingAuthority = value)
    ExtraField.AddressLines -> d.copy(addressLines = value)
    ExtraField.Iban -> d.copy(iban = value)
    ExtraField.AccountNumber -> d.copy(accountNumber = value)
    ExtraField.SortCode -> d.copy(sortCode = value)
    ExtraField.Phone -> d.copy(phone = value)
    ExtraField.Email -> d.copy(email = value)
}

@Composable
private fun StatusBanner(d: ScanDraft) {
    // Checked in order: a found MRZ wins over card OCR, and OCR wins over the fallback message. A
    // draft with both flags set shows only the MRZ banner.
    when {
        // The same tick icon is used in both cases; only the tint and wording show whether every
        // check digit passed (green) or one failed (amber).
        d.mrzFound -> BannerLine(
            if (d.checksOk) "Details read from the document and verified ✓"
            else "Details read, but one check digit didn't verify. Please glance over them",
            Icons.Filled.CheckCircle,
            if (d.checksOk) Color(0xFF2E7D50) else Color(0xFFB8860B),
        )
        // The OCR case stacks two lines: the confirmation, then an icon-less tip in the muted
        // colour.
        d.ocrFilled -> Column {
            BannerLine(
                "Read from the card. Check the fields and fix anything the scan misread.",
                Icons.Filled.CheckCircle,
                Color(0xFF2E7D50),
            )
            // Point the user at the back-side code lines, which read more reliably than the front.
            BannerLine(
                "Tip: for an Emirates ID or EU ID card, scan the BACK too. Its three code lines read exactly, no typos.",
                null, RelayTheme.colors.sub,
            )
        }
        else -> BannerLine(
            "Couldn't read the fields automatically. Type in what you'd like the keyboard to send.",
            null, RelayTheme.colors.sub,
        )
    }
}

@Composable
private fun BannerLine(text: String, icon: ImageVector?, tint: Color) {
    Row(verticalAlignment = Alignment.Top) {
        // Without an icon, a zero-height spacer with 22dp end padding indents the text in place of
        // the icon.
        if (icon != null) Icon(
            icon, null,
            tint = tint, modifier = Modifier.size(16.dp).padding(top = 1.dp, end = 6.dp),
        ) else Spacer(Modifier.height(0.dp).padding(end = 22.dp))
        Text(text, color = tint, fontSize = 12.sp)
    }
}

@Composable
private fun SectionCard(
    title: String,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = RelayTheme.colors
    // Title above the card, content inside the rounded card, and the optional subtitle below it.
    Column {
        Text(title, color = c.sub, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 6.dp))
        Column(
            Modifier.fillMaxWidth().background(c.card, RoundedCornerShape(12.dp)).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp), content = content,
        )
        subtitle?.let { Text(it, color = c.sub, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp)) }
    }
}

@Composable
private fun FieldRow(
    label: String, value: String, confidence: FieldConfidence?, onChange: (String) -> Unit,
) {
    // The field has no state of its own; it shows the value passed in and sends each keystroke to
    // onChange, which in this file replaces the whole draft.
    OutlinedTextField(
        value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        trailingIcon = {
            when (confidence) {
                // Only Verified and Unverified get an icon; null and any other confidence value
                // leave the trailing slot empty.
                FieldConfidence.Verified ->
                    Icon(Icons.Filled.CheckCircle, null, tint = Color(0xFF2E7D50), modifier = Modifier.size(18.dp))
                // Softer than the Verified tick: the scanner read this but could not confirm it.
                FieldConfidence.Unverified ->
                    Icon(Icons.Filled.CheckCircle, null, tint = Color(0xFFB8860B).copy(alpha = 0.85f), modifier = Modifier.size(18.dp))
                else -> {}
            }
        },
    )
}

@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    val c = RelayTheme.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The label takes all the space the switch does not use, so long labels wrap instead of
        // pushing the switch off screen.
        Text(label, color = c.ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Switch(
            checked = checked, onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedTrackColor = c.accent),
        )
    }
}

@Composable
internal fun PersonChip(name: String, selected: Boolean, onClick: () -> Unit) {
    val c = RelayTheme.colors
    // Selected chips swap colours (ink background with ground text). RoundedCornerShape(50) means
    // 50 percent, which gives a pill shape.
    Text(
        name,
        color = if (selected) c.ground else c.ink,
        fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.background(if (selected) c.ink else c.card, RoundedCornerShape(50))
            .clickable { onClick() }.padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/**
 * Plain getter for the MutableState holding a draft, such as the sheet's draftState.
 */
internal fun readDraft(draft: MutableState<ScanDraft>): ScanDraft = draft.value

/**
 * Replaces the held draft; in a composition, any reader of that state recomposes with the new
 * value.
 */
internal fun writeDraft(draft: MutableState<ScanDraft>, value: ScanDraft) {
    draft.value = value
}
