/*
 * Draws one vault list row in Compose and offers a long-press Copy action for text items. ItemRow
 * reads the item's kind and payload text to pick the row's click behaviour. It takes the title,
 * subtitle and optional badge from VaultTileText, and the icon tile from ItemIconTile, which uses
 * glyphAndTint. The menuOpen flag links the long-press to the DropdownMenu, whose Copy entry calls
 * copyItemValue. That function routes the copy through SensitiveGate to ClipboardCopy.
 */
package app.garlerex.keyboard.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garlerex.keyboard.data.ClipboardCopy
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.ui.theme.RelayTheme

/**
 * Vault list row: coloured icon tile, title and subtitle, an optional
 * file-type badge, and a trailing slot — a chevron by default, or the
 * passed control.
 *
 * With an onClick, text rows that have content also open a Copy menu on
 * long-press; other rows are a plain tap target.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ItemRow(
    item: VaultItem,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    val c = RelayTheme.colors
    val ctx = LocalContext.current
    // Remembered per row. Only the long-press sets it to true; dismissing the menu or choosing
    // Copy sets it back to false.
    var menuOpen by remember { mutableStateOf(false) }
    // Both conditions must hold. A Text item whose payload text is "" or null gets a plain click,
    // so its menu can never open.
    val copyEnabled = item.kind == VaultKind.Text && !item.payload.text.isNullOrEmpty()

    // The Box holds both the Row and the DropdownMenu, so the menu is placed relative to this row.
    Box(modifier.fillMaxWidth()) {
        val tap = when {
            // With no onClick the row has no click or long-press handler, so the Copy menu cannot
            // be reached even for a text item.
            onClick == null -> Modifier
            // Copyable text rows add the long-press Copy menu to the tap.
            copyEnabled -> Modifier.combinedClickable(
                onClick = onClick,
                onLongClick = { menuOpen = true },
            )
            else -> Modifier.clickable(onClick = onClick)
        }
        Row(
            Modifier.fillMaxWidth()
                .then(tap)
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ItemIconTile(item)
            Column(
                Modifier.weight(1f).padding(start = 12.dp),
            ) {
                Text(
                    VaultTileText.tileTitle(item),
                    color = c.ink, fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    VaultTileText.tileSubtitle(item),
                    color = c.sub, fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The badge and its 6dp spacer are drawn only when fileTypeBadge returns a non-null
            // string.
            VaultTileText.fileTypeBadge(item)?.let { ext ->
                Text(
                    ext,
                    modifier = Modifier
                        .background(c.line.copy(alpha = 0.35f), CircleShape)
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    color = c.sub,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.size(6.dp))
            }
            // Trailing slot: the passed control, or a plain nav chevron.
            if (trailing != null) trailing() else {
                Icon(Icons.Filled.ChevronRight, null, Modifier.size(20.dp), tint = c.line)
            }
        }
        // The menu stays in the composition at all times. Whether it shows depends only on
        // menuOpen.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            androidx.compose.material3.DropdownMenuItem(
                text = { androidx.compose.material3.Text("Copy") },
                onClick = { menuOpen = false; copyItemValue(ctx, item) },
                leadingIcon = { Icon(Icons.Filled.ContentPaste, null) },
            )
        }
    }
}

private fun copyItemValue(ctx: Context, item: VaultItem) {
    // Sensitive items pass through SensitiveGate before copying.
    val text = item.payload.text ?: return
    // The copy runs inside the gate's callback. The same sensitive flag goes to the gate and to
    // ClipboardCopy.
    SensitiveGate.require(ctx, item.sensitive) {
        ClipboardCopy.copy(ctx, item.label, text, item.sensitive)
    }
}

// Coloured rounded tile with a per-kind glyph and hue.

@Composable
private fun ItemIconTile(item: VaultItem, size: Dp = 38.dp) {
    val (glyph, hue) = glyphAndTint(item)
    Box(
        Modifier.size(size)
            .background(hue.copy(alpha = 0.15f), RoundedCornerShape(size * 0.28f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(glyph, null, Modifier.size(size * 0.46f), tint = hue)
    }
}

/**
 * The when has no else branch, so a new VaultKind value will not compile until it gets a case
 * here. Text and Pdf share one glyph and differ only by tint, while Image and Pdf share one tint.
 */
private fun glyphAndTint(item: VaultItem): Pair<ImageVector, Color> = when (item.kind) {
    VaultKind.Text -> Icons.Filled.Description to Color(0xFF3B5BDB)
    VaultKind.Image -> Icons.Filled.Image to Color(0xFFB8791F)
    VaultKind.Pdf -> Icons.Filled.Description to Color(0xFFB8791F)
    VaultKind.Location -> Icons.Filled.Place to Color(0xFFC24444)
}
