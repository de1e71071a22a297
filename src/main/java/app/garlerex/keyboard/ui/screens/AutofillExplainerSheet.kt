/*
 * Shows a full-height modal sheet telling the user that Autofill can fill fields where the
 * keyboard is refused, and hands both dismissal and the settings action back to the caller. The
 * caller owns the enabled flag and whatever onTurnOnAutofill opens. The sheet only chooses between
 * a green confirmation with an outlined Manage button and a filled Turn on button. It keeps no
 * state of its own beyond the sheet state, so a change to enabled shows only when the caller
 * recomposes it with the new value.
 */
package app.garlerex.keyboard.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garlerex.keyboard.ui.components.OutlinePillButton
import app.garlerex.keyboard.ui.components.PillButton
import app.garlerex.keyboard.ui.theme.RelayTheme

/** Bottom sheet explaining how Autofill fills apps that block the keyboard, with a button
 *  that leads to the Autofill settings. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AutofillExplainerSheet(
    /** True when Relay is already the selected Autofill provider. */
    enabled: Boolean,
    onDismiss: () -> Unit,
    onTurnOnAutofill: () -> Unit,
) {
    // The container uses the theme's ground colour, so the sheet matches the app background
    // instead of the Material surface default.
    val colors = RelayTheme.colors
    // Skipping the partial state opens the sheet at full height, so the bottom button and note are
    // not cut off.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.ground,
    ) {
        // The two paddings add up: 4dp vertical plus 24dp bottom gives a 28dp bottom inset.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 4.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Fill in apps that block keyboards",
                color = colors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            )
            // Spacing steps down the sheet: 10dp between the title and the body, 20dp before the
            // action, and 12dp before the closing note.
            Spacer(Modifier.height(10.dp))
            // The body uses the sub colour and a 20sp line height, so the longer paragraph reads
            // as secondary to the bold 20sp title.
            Text(
                text = "Autofill works in most apps even when Relay's keyboard is not allowed. Some banks use their own keypads \u2014 if a field still won't accept Autofill, open the item in Relay and use Copy, or Show large to type it yourself.",
                color = colors.sub, fontSize = 14.sp, lineHeight = 20.sp,
            )
            Spacer(Modifier.height(20.dp))
            // Both branches call onTurnOnAutofill. Only the label and button style change with the
            // enabled state.
            if (enabled) {
                // This row appears only when enabled and replaces the filled call to action, so a
                // provider that is already chosen is confirmed rather than offered again.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // There is no content description because the text beside the icon already
                    // states the same thing.
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.green,
                    )
                    // The two leading spaces make the gap after the icon, in place of a Spacer.
                    Text(
                        text = "  Relay Autofill is turned on",
                        color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    )
                }
                Spacer(Modifier.height(16.dp))
                OutlinePillButton(
                    text = "Manage in Settings",
                    onClick = onTurnOnAutofill,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // The filled style marks turning Autofill on as the main action while it is off.
                // Both buttons fill the width, so they line up with the column's 24dp side
                // padding.
                PillButton(
                    text = "Turn on Relay Autofill",
                    onClick = onTurnOnAutofill,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(12.dp))
            // This sits outside the branch, so the note shows whether Autofill is on or off.
            Text(
                text = "This opens Android's own Autofill settings screen.",
                color = colors.sub, fontSize = 12.sp,
            )
        }
    }
}
