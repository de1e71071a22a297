/*
 * Renders a chat-style practice screen in Compose: a header showing the title's initial, a
 * fixed-height scrolling message area, and a composer row. PracticeThread holds no message or
 * draft state. The caller passes both in and gets callbacks for draft edits, send and paste. Each
 * message goes through MessageRow, which either draws a centered system pill or places a Bubble on
 * one side. Bubble hands its body to BubbleContent and overlays HighlightPulse when the message id
 * matches highlightId. ExampleChipRow and toPracticeContent let catalog examples be shown as
 * tappable chips and turned into message content.
 */
package app.garlerex.keyboard.ui.activation

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garlerex.keyboard.data.ExampleAssetFactory
import app.garlerex.keyboard.domain.ExampleItem
import app.garlerex.keyboard.domain.ExampleKind
import app.garlerex.keyboard.ui.theme.RelayColors
import app.garlerex.keyboard.ui.theme.RelayTheme
import app.garlerex.keyboard.ui.theme.cardShape
import app.garlerex.keyboard.ui.theme.geist
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A messaging-app-style practice surface: an avatar/name header, a scrollable
 * bubble thread, and a composer with a paste button.
 *
 * Incoming messages sit on the left with card styling; outgoing ones on the
 * right, accent-colored with a sent tick. The message whose id equals
 * [highlightId] gets a short highlight pulse. The chip row is a separate
 * composable (the caller owns placement). Use [ExampleItem.toPracticeContent]
 * to convert catalog examples into message content.
 */
@Composable
fun PracticeThread(
    messages: List<PracticeMessage>,
    draft: String,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onPaste: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "Priya",
    highlightId: String? = null,
) {
    val c = RelayTheme.colors
    val listState = rememberLazyListState()
    // Keyed on the message count, so the effect restarts only when the count changes. Appending a
    // message scrolls to it, but swapping one message for another at the same count does not
    // scroll. The isNotEmpty guard avoids scrolling to lastIndex, which is -1 for an empty list.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }
    Column(
        modifier
            .fillMaxWidth()
            .background(c.card, cardShape)
            .border(1.dp, c.line, cardShape),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(24.dp).background(c.accent.copy(alpha = 0.18f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // take(1) gives an empty string for an empty title, so the avatar circle stays
                // blank instead of throwing.
                Text(title.take(1), color = c.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(8.dp))
            Text(title, color = c.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = geist)
        }
        HorizontalDivider(color = c.line)
        // The fixed 210dp height makes the thread scroll inside the card rather than growing it.
        // The hint text and the LazyColumn share this Box, and the list is drawn after the hint,
        // so it sits on top.
        Box(
            Modifier.fillMaxWidth().height(210.dp).background(wallpaperBrush(c)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The hint is composed only while there are no messages, so it vanishes as soon as the
            // first one arrives.
            if (messages.isEmpty()) {
                Text(
                    "Messages you send land here, like a real chat.",
                    color = c.sub,
                    fontSize = 12.sp,
                    fontFamily = geist,
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 44.dp).padding(horizontal = 24.dp),
                )
            }
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by id keeps each row's remembered state with its message, including a
                // running HighlightPulse, when earlier items are inserted. LazyColumn requires
                // these keys to be unique, so duplicate ids fail at runtime.
                items(messages, key = { it.id }) { m ->
                    MessageRow(m, highlightId == m.id, c)
                }
            }
        }
        HorizontalDivider(color = c.line)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onPaste) {
                Icon(Icons.Filled.ContentPaste, contentDescription = "Paste", Modifier.size(19.dp), tint = c.sub)
            }
            // Copies the ambient text style so the field keeps its other typography and overrides
            // only color, size and font family.
            val baseStyle = LocalTextStyle.current.copy(color = c.ink, fontSize = 14.sp, fontFamily = geist)
            TextField(
                value = draft,
                onValueChange = onDraftChange,
                placeholder = { Text("Tap here, switch to Relay…", color = c.sub, fontSize = 14.sp) },
                modifier = Modifier.weight(1f),
                singleLine = false,
                maxLines = 3,
                textStyle = baseStyle,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent,
                    cursorColor = c.accent,
                ),
            )
            // isNotBlank treats whitespace-only drafts such as "   " as empty. The button is
            // disabled for them, onSend cannot fire from it, and the arrow is tinted with the
            // muted line color.
            IconButton(onClick = onSend, enabled = draft.isNotBlank()) {
                Icon(
                    Icons.Filled.ArrowUpward,
                    contentDescription = "Send",
                    Modifier.size(22.dp),
                    tint = if (draft.isBlank()) c.line else c.accent,
                )
            }
        }
    }
}

/** Horizontally-scrolling row of example chips. Tapping one calls [onTap]. */
@Composable
fun ExampleChipRow(
    items: List<ExampleItem>,
    onTap: (ExampleItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = RelayTheme.colors
    LazyRow(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(horizontal = 2.dp),
    ) {
        // Chips are keyed by example id, with the same uniqueness requirement as the message list.
        items(items, key = { it.id }) { item ->
            Column(
                Modifier
                    .background(c.card, cardShape)
                    .border(0.5.dp, c.line, cardShape)
                    .clickable { onTap(item) }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            ) {
                Text(item.label, color = c.ink, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = geist)
                // The subtitle is the category enum constant's name in lowercase, not a separate
                // display string.
                Text(item.category.name.lowercase(), color = c.sub, fontSize = 10.sp)
            }
        }
    }
}

// ---------------- message row + bubble ----------------

@Composable
internal fun MessageRow(
    message: PracticeMessage,
    highlighted: Boolean,
    c: RelayColors,
    modifier: Modifier = Modifier,
) {
    val content = message.content
    // System messages skip sidedness and bubbles entirely. The early return stops the bubble Row
    // below from also being emitted.
    if (content is PracticeContent.SystemContent) {
        Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(
                content.text,
                color = c.sub,
                fontSize = 11.sp,
                fontFamily = geist,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .background(c.line.copy(alpha = 0.55f), RoundedCornerShape(50))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
        return
    }
    // The weights split the row 18/82. On a 300dp row the bubble slot gets 246dp and the spacer
    // 54dp. Putting the spacer before the bubble for outgoing messages pushes them to the right
    // edge.
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        if (message.isMine) Spacer(Modifier.weight(0.18f))
        Bubble(message, c, highlighted, Modifier.weight(0.82f))
        if (!message.isMine) Spacer(Modifier.weight(0.18f))
    }
}

@Composable
private fun Bubble(
    message: PracticeMessage,
    c: RelayColors,
    highlighted: Boolean,
    modifier: Modifier = Modifier,
) {
    val shape = bubbleShape(message.isMine)
    // Aligning End for outgoing messages lets a short bubble shrink to its content inside the 82%
    // slot while still hugging the outer edge.
    Column(modifier, horizontalAlignment = if (message.isMine) Alignment.End else Alignment.Start) {
        // This wrapper Box gives HighlightPulse's matchParentSize exactly the bubble's bounds, so
        // the overlay never changes the layout size.
        Box {
            Column(
                Modifier
                    .background(if (message.isMine) c.accent else c.card, shape)
                    .then(if (!message.isMine) Modifier.border(1.dp, c.line, shape) else Modifier)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                BubbleContent(message.content, message.isMine, c)
                Spacer(Modifier.height(2.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // sentAt is read as epoch milliseconds and formatted with the shared
                    // file-level formatter.
                    Text(
                        timeFormatter.format(Date(message.sentAt)),
                        color = if (message.isMine) Color.White.copy(alpha = 0.7f) else c.sub,
                        fontSize = 9.5.sp,
                    )
                    if (message.isMine) {
                        Spacer(Modifier.width(3.dp))
                        Icon(
                            Icons.Filled.Done,
                            contentDescription = null,
                            Modifier.size(11.dp),
                            tint = Color(0xFF87C7FF),
                        )
                    }
                }
            }
            // The pulse exists only while this message is highlighted. If highlightId moves away
            // and back, it is composed fresh and fades again from the start.
            if (highlighted) HighlightPulse(shape, Modifier.matchParentSize())
        }
    }
}

@Composable
private fun BubbleContent(content: PracticeContent, isMine: Boolean, c: RelayColors) {
    // The SystemContent branch is empty because MessageRow returns before reaching here. It exists
    // only to keep the when exhaustive.
    when (content) {
        is PracticeContent.TextContent -> {
            Text(content.text, color = if (isMine) Color.White else c.ink, fontSize = 14.sp, fontFamily = geist)
        }
        is PracticeContent.ImageContent -> {
            // Every image is forced into a 140×96dp box and clipped to rounded corners, whatever
            // the bitmap's own size.
            Image(
                bitmap = content.bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.width(140.dp).height(96.dp).clip(RoundedCornerShape(10.dp)),
            )
        }
        is PracticeContent.DocumentContent -> {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(32.dp)
                        .background(if (isMine) Color.White.copy(alpha = 0.2f) else c.accent.copy(alpha = 0.14f), RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Description, contentDescription = null, Modifier.size(15.dp), tint = if (isMine) Color.White else c.accent)
                }
                Spacer(Modifier.width(9.dp))
                Column {
                    Text(content.name, color = if (isMine) Color.White else c.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = geist, maxLines = 1)
                    Row(verticalAlignment = Alignment.Top) {
                        // Integer division floors the size, and maxOf keeps it at least 1. For
                        // example, 500 bytes gives 0 and then shows "1 KB"; 3000 bytes shows "2
                        // KB".
                        Text("${maxOf(1, content.sizeBytes / 1024)} KB", color = if (isMine) Color.White.copy(alpha = 0.85f) else c.sub, fontSize = 10.sp)
                        Spacer(Modifier.width(5.dp))
                        // The badge text is fixed and does not depend on the document name.
                        Text(
                            "PDF",
                            modifier = Modifier
                                .background(if (isMine) Color.White.copy(alpha = 0.22f) else c.accent.copy(alpha = 0.16f), RoundedCornerShape(3.dp))
                                .padding(horizontal = 5.dp, vertical = 1.dp),
                            color = if (isMine) Color.White else c.accent,
                            fontSize = 8.5.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
        is PracticeContent.SystemContent -> {}
    }
}

/** Asymmetric rounded bubble: sharper bottom corner on the sender's side. */
private fun bubbleShape(isMine: Boolean): Shape {
    // Only one bottom corner uses the small radius. An outgoing bubble gets 5dp at bottomEnd; an
    // incoming one gets 5dp at bottomStart.
    val r = 16.dp
    val small = 5.dp
    return RoundedCornerShape(
        topStart = r,
        topEnd = r,
        bottomEnd = if (isMine) small else r,
        bottomStart = if (isMine) r else small,
    )
}

/** Fades a green border out over 900 ms after first composition. */
@Composable
private fun HighlightPulse(shape: Shape, modifier: Modifier = Modifier) {
    // remember keeps the flag across recompositions, so the fade runs once per composition of the
    // pulse. The first frame uses the 0.9 target with no animation.
    var expanded by remember { mutableStateOf(false) }
    val alpha by animateFloatAsState(
        targetValue = if (expanded) 0f else 0.9f,
        animationSpec = tween(durationMillis = 900),
        label = "pulseAlpha",
    )
    // Flipping the flag after the first composition changes the target to 0. animateFloatAsState
    // then tweens alpha down, so the border is strongest on entry and then disappears.
    LaunchedEffect(Unit) { expanded = true }
    // The Box has no content, so its size comes entirely from the caller's modifier, here
    // matchParentSize.
    Box(
        modifier
            .border(2.dp, Color(0xFF2E9B4F).copy(alpha = alpha), shape),
    )
}

/**
 * c.dark picks one of two fixed vertical gradients for the thread background.
 */
private fun wallpaperBrush(c: RelayColors): Brush = if (c.dark) {
    Brush.verticalGradient(listOf(Color(0xFF1A1B21), Color(0xFF121318)))
} else {
    Brush.verticalGradient(listOf(Color(0xFFF6F5ED), Color(0xFFF2F0E7)))
}

// ---------------- helpers ----------------

private val timeFormatter = SimpleDateFormat("h:mm a", Locale.getDefault())

/** Convert a catalog example into thread content (images/PDFs via [ExampleAssetFactory]). */
fun ExampleItem.toPracticeContent(): PracticeContent = when (kind) {
    // A null text becomes an empty text message instead of failing.
    ExampleKind.Text -> PracticeContent.TextContent(text.orEmpty())
    // Location prefers mapsUrl, falls back to text, and ends at an empty string when both are
    // null.
    ExampleKind.Location -> PracticeContent.TextContent(mapsUrl ?: text.orEmpty())
    ExampleKind.Image -> {
        // Only the exact id "example-emirates-id" gets emiratesIdBitmap. Every other Image example
        // gets passportBitmap.
        val bmp = if (id == "example-emirates-id") ExampleAssetFactory.emiratesIdBitmap()
        else ExampleAssetFactory.passportBitmap()
        PracticeContent.ImageContent(bmp)
    }
    // Only the byte count of the generated PDF is kept, which feeds the KB label. The name is the
    // same for every Pdf example, and the bytes themselves are not stored in the content.
    ExampleKind.Pdf -> PracticeContent.DocumentContent(
        name = "Car insurance.pdf",
        sizeBytes = ExampleAssetFactory.carInsurancePdfBytes().size,
    )
}
