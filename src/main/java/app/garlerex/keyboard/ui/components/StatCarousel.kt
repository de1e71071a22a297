/*
 * Shows three app statistics as swipeable cards in a horizontal pager, each counting up from zero,
 * and lets the user share the visible card as a square PNG. StatCarousel turns AppStats into
 * (count, unit, description) triples, and StatPage draws each one, taking its displayed number
 * from countUpStat. Tapping share calls shareStats, which gets a bitmap from renderBragCard,
 * writes it to the cache directory, exposes it through a FileProvider URI and opens the system
 * chooser. renderBragCard lays out its description with drawWrappedText.
 */
package app.garlerex.keyboard.ui.components

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.widget.Toast
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import app.garlerex.keyboard.R
import app.garlerex.keyboard.data.AppStats
import app.garlerex.keyboard.ui.theme.RelayTheme
import app.garlerex.keyboard.ui.theme.cardShape
import app.garlerex.keyboard.ui.theme.geist
import java.io.File
import java.io.FileOutputStream

/**
 * Swipable stat cards: documents sent → minutes given back →
 * keystrokes you haven't typed. Each card counts up when it appears, and the
 * "Share your stats" button renders a 1080² brag card through the system share
 * sheet.
 */
@Composable
fun StatCarousel(stats: AppStats, modifier: Modifier = Modifier) {
    val colors = RelayTheme.colors
    val context = LocalContext.current

    // Keyed on stats, so the list is rebuilt only when a new stats object arrives. Only documents
    // and minutes switch between singular and plural, so docsSent = 1 gives "document", while
    // keystrokes stays plural even at 1.
    val pages = remember(stats) {
        listOf(
            Triple(stats.docsSent, if (stats.docsSent == 1) "document" else "documents", "sent without hunting for a file."),
            Triple(stats.minutesSaved, if (stats.minutesSaved == 1) "minute" else "minutes", "of typing time given back."),
            Triple(stats.charsSaved, "keystrokes", "you haven't had to type."),
        )
    }
    // The lambda reads pages.size, which is three here, so the pager and the dots below always
    // agree on the page count.
    val pagerState = rememberPagerState(pageCount = { pages.size })

    Column(modifier = modifier.fillMaxWidth()) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .height(190.dp),
        ) { page ->
            val (count, unit, line) = pages[page]
            StatPage(
                count = count,
                label = unit,
                description = line,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }

        // Page dots — tiny affordance that this swipes.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // The dot for the settled current page is 7dp and drawn in ink, and the rest are 6dp
            // in the line color, so the highlight follows swipes as currentPage changes.
            for (i in pages.indices) {
                Box(
                    modifier = Modifier
                        .padding(horizontal = 3.dp)
                        .size(if (i == pagerState.currentPage) 7.dp else 6.dp)
                        .background(
                            if (i == pagerState.currentPage) colors.ink else colors.line,
                            CircleShape,
                        ),
                )
            }
        }

        // Share — renders the current card as a branded image.
        val current = pages[pagerState.currentPage]
        // A zero count leaves the share row visible but not clickable, because an empty brag card
        // has nothing to show.
        val shareEnabled = current.first > 0
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = shareEnabled) {
                    // The triple's first, second and third values are the count, the unit and the
                    // description, in the order they were built above.
                    shareStats(context, current.first, current.second, current.third)
                }
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Share,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.accent,
            )
            Text(
                text = "  Share your stats",
                color = colors.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

@Composable
private fun StatPage(count: Int, label: String, description: String, modifier: Modifier = Modifier) {
    val colors = RelayTheme.colors
    // Each page gets its own count-up state, so the number animates whenever that page's
    // composable is created.
    val animatedCount = countUpStat(count)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.card, cardShape)
            .border(BorderStroke(1.dp, colors.line), cardShape)
            .padding(vertical = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
            Text(
                text = animatedCount.toString(),
                color = colors.green,
                fontSize = 44.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = geist,
            )
            Text(
                text = "  $label",
                color = colors.green,
                fontSize = 24.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = geist,
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = description,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            color = colors.ink,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/** Eases from 0 to [value] once, when the card first appears. */
@Composable
private fun countUpStat(value: Int): Int {
    // Flipped once the effect runs, so the animation starts from 0.
    var started by remember(value) { mutableStateOf(false) }
    // The effect runs only after the first composition, so the first frame targets 0 and the next
    // targets value, animating over 900 ms. A new value recreates the keyed state as false, so the
    // target drops to 0 for one composition before the effect sets it again.
    LaunchedEffect(value) { started = true }
    val animated by animateIntAsState(
        targetValue = if (started) value else 0,
        animationSpec = tween(900),
        label = "statCountUp",
    )
    return animated
}

/** Renders the 1080² brag card and hands it to the share sheet. */
private fun shareStats(context: Context, value: Int, unit: String, line: String) {
    // This repeats the button's enabled check, so the function can't produce a card for zero or
    // negative counts.
    if (value <= 0) return
    val bitmap = renderBragCard(context, value, unit, line)
    val dir = File(context.cacheDir, "brag_card").apply { mkdirs() }
    // The file name is fixed, so every share overwrites the previous image and only one card stays
    // in the cache.
    val file = File(dir, "relay-stats.png")
    // If writing or compressing throws, a toast is shown and the function returns before any URI
    // or intent is created.
    runCatching {
        FileOutputStream(file).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
    }.onFailure {
        Toast.makeText(context, "Couldn't render your stats card.", Toast.LENGTH_SHORT).show()
        return
    }

    // The authority has to match a FileProvider declared in the app manifest whose paths cover
    // cacheDir/brag_card. Otherwise getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(
        context,
        "app.garlerex.keyboard.files",
        file,
    )

    // The trailing period is dropped so the sentence can continue. For example, 12, "minutes" and
    // "of typing time given back." become "12 minutes of typing time given back with Relay — …".
    val text = "$value $unit ${line.removeSuffix(".")} with Relay — the private paperwork keyboard. brandsite.example"

    val send = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_TEXT, text)
        // The read grant lets the receiving app open the content URI. The chooser gets the grant
        // too, plus NEW_TASK, which is needed when context is not an Activity.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(
        Intent.createChooser(send, "Share your stats")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
    )
}

/** Composes the 1080² card: cream background, "Relay" wordmark, the big green stat. */
private fun renderBragCard(context: Context, value: Int, unit: String, line: String): Bitmap {
    val size = 1080
    // A 1080 × 1080 ARGB_8888 bitmap uses 1080 × 1080 × 4 = 4,665,600 bytes in memory until it is
    // collected.
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    val cream = Color.rgb(0xFF, 0xFD, 0xF8)
    val ink = Color.rgb(0x20, 0x24, 0x2B)
    val blue = Color.rgb(0x5B, 0x7B, 0xFF)
    val green = Color.rgb(0x29, 0x6B, 0x4C)

    canvas.drawColor(cream)

    // If the font lookup throws or returns null, the card falls back to the platform bold and
    // regular typefaces, so rendering never depends on the bundled fonts.
    val geistMedium = runCatching {
        ResourcesCompat.getFont(
            context,
            R.font.geist_medium,
        )
    }.getOrNull() ?: Typeface.DEFAULT_BOLD
    val geistRegular = runCatching {
        ResourcesCompat.getFont(
            context,
            R.font.geist_regular,
        )
    }.getOrNull() ?: Typeface.DEFAULT

    // pad is the left margin for the wordmark and each side margin for text width, so maxWidth
    // below is 1080 − 160 = 920 px.
    val pad = 80f

    // Wordmark — "Rela" ink, "y" blue.
    val grotesk = Paint().apply {
        typeface = geistMedium
        textSize = 64f
        isAntiAlias = true
        textAlign = Paint.Align.LEFT
    }
    grotesk.color = ink
    val rela = "Rela"
    canvas.drawText(rela, pad, 144f, grotesk)
    // The measured width of "Rela" puts the blue "y" right after it on the same 144 px baseline,
    // so the wordmark reads as one word in two colors.
    val relaWidth = grotesk.measureText(rela)
    grotesk.color = blue
    canvas.drawText("y", pad + relaWidth, 144f, grotesk)

    // The big number — green, large, centered. Shrink until it fits if needed.
    val numberPaint = Paint().apply {
        typeface = geistMedium
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        color = green
    }
    val numberText = value.toString()
    var numberSize = 220f
    numberPaint.textSize = numberSize
    val maxWidth = size - pad * 2
    // The size drops in 8 px steps from 220 until the number fits within 920 px. It can't go below
    // 108, because 116 still passes the > 110 check and becomes 108, after which longer numbers
    // are drawn at 108 whatever their width.
    while (numberPaint.measureText(numberText) > maxWidth && numberSize > 110f) {
        numberSize -= 8f
        numberPaint.textSize = numberSize
    }
    // With CENTER alignment, x = 540 is the middle of the text, and the baseline sits at 1080 ×
    // 0.44 = 475.2 px.
    canvas.drawText(numberText, size / 2f, size * 0.44f, numberPaint)

    // Unit label.
    val unitPaint = Paint().apply {
        typeface = geistMedium
        textSize = 64f
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        color = green
    }
    // The unit baseline is 84 px below the number's baseline, at 559.2 px.
    canvas.drawText(unit, size / 2f, size * 0.44f + 84f, unitPaint)

    // Description, wrapped to fit the card width.
    val descPaint = Paint().apply {
        typeface = geistRegular
        textSize = 44f
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        color = ink
    }
    // The description's first baseline is 645.2 px, and later lines follow every 44 × 1.25 = 55
    // px.
    drawWrappedText(canvas, line, size / 2f, size * 0.44f + 170f, descPaint, maxWidth)

    // Footer.
    val footPaint = Paint().apply {
        typeface = geistRegular
        textSize = 34f
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        // An alpha of 140 out of 255 draws the footer as translucent ink, softer than the
        // description.
        color = Color.argb(140, Color.red(ink), Color.green(ink), Color.blue(ink))
    }
    // The footer baseline is 80 px above the bottom edge, at y = 1000.
    canvas.drawText("The private paperwork keyboard — brandsite.example", size / 2f, size - 80f, footPaint)

    return bitmap
}

/**
 * Greedy word wrap: words are added to the current line while the measured width stays within
 * maxWidth, then each line is drawn centered at cx. A single word wider than maxWidth still gets
 * its own unbroken line, and the number of lines has no limit, so long text can run past the
 * card's lower edge.
 */
private fun drawWrappedText(
    canvas: Canvas,
    text: String,
    cx: Float,
    startY: Float,
    paint: Paint,
    maxWidth: Float,
) {
    val words = text.split(" ")
    val lines = mutableListOf<String>()
    var current = ""
    for (word in words) {
        val trial = if (current.isEmpty()) word else "$current $word"
        // The current.isEmpty() branch always accepts a line's first word, which keeps the loop
        // from ever adding an empty line.
        if (paint.measureText(trial) <= maxWidth || current.isEmpty()) {
            current = trial
        } else {
            lines.add(current)
            current = word
        }
    }
    // The last line collected is added after the loop. An empty input makes one empty word, which
    // is skipped here.
    if (current.isNotEmpty()) lines.add(current)
    // Line spacing is 1.25 times the text size, so a 44 px paint steps down 55 px per line.
    val lineHeight = paint.textSize * 1.25f
    lines.forEachIndexed { i, line ->
        canvas.drawText(line, cx, startY + i * lineHeight, paint)
    }
}
