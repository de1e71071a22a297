/*
 * Shared Compose building blocks for the settings screens: a rounded card, filled and outlined
 * pill buttons, a tinted icon badge, a section heading, a sensitivity note and the wordmark. Every
 * piece reads its colours from RelayTheme.colors at composition, so it follows the active theme
 * without taking colour parameters. The text pieces set the geist family themselves. Each piece
 * applies the caller's Modifier first, so size and placement stay with the caller while shape,
 * colour and inner spacing stay here.
 */
package app.garlerex.keyboard.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garlerex.keyboard.ui.theme.CardShape
import app.garlerex.keyboard.ui.theme.PillShape
import app.garlerex.keyboard.ui.theme.RelayMark
import app.garlerex.keyboard.ui.theme.RelayTheme
import app.garlerex.keyboard.ui.theme.geist

/** The app's card: the theme's card colour on a hairline, rounded as [CardShape]. */
@Composable
fun SoftCard(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = RelayTheme.colors
    // Order matters here. Clipping before the background rounds the corners of the card colour,
    // and the padding comes after the background so the colour also fills the padded margin. With
    // the default 16dp, every child sits 16dp in from the card edge.
    Column(
        modifier.clip(CardShape).background(c.card).padding(padding),
        content = content,
    )
}

/** The filled primary action. */
@Composable
fun PillButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, leadingIcon: ImageVector? = null) {
    val c = RelayTheme.colors
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = PillShape,
        colors = ButtonDefaults.buttonColors(containerColor = c.pill, contentColor = c.pillText),
    ) {
        // With an icon, the label is pushed right by 18dp of icon plus 8dp of gap; with null, the
        // button holds only the text. The icon has no content description because the label beside
        // it already names the action.
        if (leadingIcon != null) {
            Icon(leadingIcon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontFamily = geist, fontWeight = FontWeight.Medium)
    }
}

/** The secondary action: the same pill, outlined. */
@Composable
fun OutlinePillButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, leadingIcon: ImageVector? = null) {
    val c = RelayTheme.colors
    // Only the content colour is set, so the container keeps the outlined-button default. The 1dp
    // border in the theme's line colour is what sets it apart from the filled PillButton.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = PillShape,
        border = BorderStroke(1.dp, c.line),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = c.ink),
    ) {
        if (leadingIcon != null) {
            Icon(leadingIcon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontFamily = geist, fontWeight = FontWeight.Medium)
    }
}

/** An icon on a soft square of its own tint, leading a settings row. */
@Composable
fun GlyphBadge(icon: ImageVector, tint: Color, modifier: Modifier = Modifier) {
    // The square holds the tint at 15% alpha behind the icon at full tint. The Box sets no size of
    // its own, so without a size in the caller's modifier it just wraps the 18dp icon, with its
    // corners clipped to 8dp.
    Box(
        modifier.clip(RoundedCornerShape(8.dp)).background(tint.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(18.dp))
    }
}

/** The small caps heading above a group of cards. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() does not depend on the device locale, so headings capitalise the same
    // way on every phone. The 20dp top padding separates groups, and the 8dp bottom padding ties
    // the label to the card below it.
    Text(
        text.uppercase(),
        color = RelayTheme.colors.sub,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = geist,
        letterSpacing = 1.sp,
        modifier = modifier.padding(start = 4.dp, top = 20.dp, bottom = 8.dp),
    )
}

/** The note beside a field that is kept as sensitive. */
@Composable
fun SensitiveHint(modifier: Modifier = Modifier) {
    val c = RelayTheme.colors
    Row(modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Lock, contentDescription = null, tint = c.sub, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(6.dp))
        Text("Sensitive: it asks for your fingerprint before it is shown or sent.", color = c.sub, fontSize = 12.sp)
    }
}

/** The brand mark beside the name. */
@Composable
fun RelayWordmark(modifier: Modifier = Modifier) {
    val c = RelayTheme.colors
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        RelayMark(c.ink, Modifier.size(28.dp))
        Spacer(Modifier.width(8.dp))
        Text("Relay", color = c.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = geist)
    }
}
