/*
 * Shows a full-screen dialog that previews a pending import and returns the user's choice through
 * three callbacks. It only reads the PendingImport fields isShared, count, labels and docCount,
 * and keeps no state of its own, so the caller decides what each action does and when the sheet
 * closes. From top to bottom it shows a header with Cancel, a subtitle, a scrolling label list
 * capped at 25 rows, an optional document note, and then the actions. The isShared flag changes
 * three things: the subtitle, whether Replace appears, and the footer text.
 */
package app.garlerex.keyboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.garlerex.keyboard.data.FamilyShare
import app.garlerex.keyboard.ui.rememberHaptics
import app.garlerex.keyboard.ui.theme.RelayTheme

/**
 * Full-screen import review: previews the pending items, then offers
 * "Add to my vault", "Replace my vault" (not for shared imports) or Cancel.
 */
@Composable
fun ImportReviewSheet(
    pending: FamilyShare.PendingImport,
    onAdd: () -> Unit,
    onReplace: () -> Unit,
    onCancel: () -> Unit,
) {
    val c = RelayTheme.colors
    val haptics = rememberHaptics()
    // Turning off the platform default width lets the fillMaxSize column cover the whole screen,
    // and a back press or outside dismissal runs the same onCancel as the Cancel button.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(Modifier.fillMaxSize().background(c.ground)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onCancel) { Text("Cancel") }
                Text(
                    "Import",
                    modifier = Modifier.weight(1f),
                    color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                // This empty spacer reserves 48dp on the right to offset the Cancel button, so the
                // weighted title sits nearer the row's centre.
                Spacer(Modifier.height(0.dp).padding(end = 48.dp))
            }

            // Shared imports show no count; otherwise the count picks the plural, so 1 gives "1
            // item" and 3 gives "3 items".
            Text(
                if (pending.isShared) "Shared with you" else
                    "${pending.count} item${if (pending.count == 1) "" else "s"}",
                modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 4.dp),
                color = c.sub, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
            // The weight makes the list take the leftover height and scroll inside it, which keeps
            // the actions pinned at the bottom.
            LazyColumn(Modifier.weight(1f).padding(horizontal = 20.dp)) {
                val shown = pending.labels.take(25)
                items(shown.size) { i ->
                    Text(
                        shown[i],
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        color = c.ink, fontSize = 15.sp,
                    )
                }
                // With 40 labels the list shows 25 rows followed by "+ 15 more"; with 25 or fewer
                // this extra row is skipped.
                if (pending.labels.size > 25) {
                    item {
                        Text(
                            "+ ${pending.labels.size - 25} more",
                            color = c.sub, fontSize = 13.sp,
                            modifier = Modifier.padding(vertical = 6.dp),
                        )
                    }
                }
            }
            // The note appears only for a positive docCount, with the same singular and plural
            // rule as the subtitle.
            if (pending.docCount > 0) {
                Text(
                    "Includes ${pending.docCount} document${if (pending.docCount == 1) "" else "s"}.",
                    modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 8.dp),
                    color = c.sub, fontSize = 12.sp,
                )
            }

            // Add is the filled primary action; Replace is secondary.
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp)) {
                // The impact haptic fires first, then onAdd; the sheet does not close itself here.
                PillButton("Add to my vault", {
                    haptics.impact(); onAdd()
                }, Modifier.fillMaxWidth())
                // Both the gap and Replace are left out for shared imports, so those can only be
                // added or cancelled.
                if (!pending.isShared) Spacer(Modifier.height(10.dp))
                if (!pending.isShared) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The warning haptic marks the action that wipes the vault, and a
                                // tap goes straight to onReplace with no prompt in this
                                // composable.
                                haptics.warning(); onReplace()
                            }
                            .padding(vertical = 10.dp),
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        Text(
                            "Replace my vault",
                            color = Color(0xFFB3261E), fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                // The footer explains whichever choices are on screen, so its text follows the
                // same isShared branch as the Replace option.
                Text(
                    if (pending.isShared) "These items are added to your vault and appear on your keyboard right away."
                    else "“Add” keeps what you already have and drops these in. “Replace” wipes your current vault first.",
                    modifier = Modifier.padding(top = 10.dp),
                    color = c.sub, fontSize = 12.sp,
                )
            }
        }
    }
}
