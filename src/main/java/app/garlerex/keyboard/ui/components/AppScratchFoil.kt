/*
 * Draws a scratch-card layer in Compose: the base, chevron texture and legend render as children,
 * and a draw modifier then clears the cells already scratched. A drag handler maps finger
 * positions to grid cells and grows an index set held in Compose state. Each change to that set
 * triggers a redraw, and passing the threshold sets a one-shot flag. That flag starts the fade
 * animation and restarts the pointer input, which then stops listening; once alpha reaches zero
 * the composable emits nothing.
 */
package app.garlerex.keyboard.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Scratch-off foil: a chevron-patterned layer that the user erases with a
// finger drag. The foil is divided into a GRID_COLS x GRID_ROWS grid; each
// drag position punches out a 3x3 block of cells via BlendMode.Clear.
// Calls onRevealed() once more than REVEAL_THRESHOLD of the grid is erased,
// then fades the foil out.
private const val GRID_COLS = 12
/**
 * 12 x 7 gives 84 cells, so the reveal fires when 43 of them are scratched.
 */
private const val GRID_ROWS = 7
private val FoilShape = RoundedCornerShape(20.dp)
private const val FADE_MS = 300
private const val REVEAL_THRESHOLD = 0.5f

// Chevron pattern on a dark base, legend in the accent colour.
private val FoilInk = Color(0xFF1A1A1A)
private val FoilAccent = Color(0xFF5B7BFF)

/**
 * Scratchable foil layer. The foil content (base, chevrons and legend) is
 * drawn first; afterwards every cell index in the persisted scratched set
 * is cleared with a BlendMode.Clear rect. The layer is composited offscreen
 * so the cleared cells become transparent.
 */
@Composable
fun AppScratchFoil(
    modifier: Modifier = Modifier,
    onRevealed: () -> Unit = {},
) {
    // Holds cell indices row * GRID_COLS + col, in the range 0..83. A new set is always assigned
    // rather than mutated, so Compose sees every change.
    val scratched = remember { mutableStateOf(emptySet<Int>()) }
    val revealedOnce = remember { mutableStateOf(false) }
    val fadeOut = remember { Animatable(1f) }

    // Keyed on the flag, so the effect relaunches when the flag flips and only then runs the fade
    // from 1 to 0.
    LaunchedEffect(revealedOnce.value) {
        if (revealedOnce.value) fadeOut.animateTo(0f, tween(FADE_MS))
    }

    // Once the fade finishes, nothing is composed, so neither drawing nor touch handling remains.
    if (fadeOut.value <= 0f) return

    Box(
        modifier = modifier
            .clip(FoilShape)
            .graphicsLayer {
                alpha = fadeOut.value
                // Offscreen compositing makes the Clear rects erase only this layer's pixels,
                // leaving holes through which whatever sits behind the foil shows.
                compositingStrategy = CompositingStrategy.Offscreen
            }
            .drawWithContent {
                drawContent()

                // Punch each scratched cell out of the foil.
                val snapshot = scratched.value
                if (snapshot.isNotEmpty()) {
                    val cellW = size.width / GRID_COLS
                    val cellH = size.height / GRID_ROWS
                    snapshot.forEach { idx ->
                        val col = idx % GRID_COLS
                        val row = idx / GRID_COLS
                        drawRect(
                            color = Color.Black,
                            topLeft = Offset(col * cellW, row * cellH),
                            size = Size(cellW, cellH),
                            blendMode = BlendMode.Clear,
                        )
                    }
                }
            }
            .pointerInput(revealedOnce.value) {
                if (revealedOnce.value) return@pointerInput
                detectDragGestures { change, _ ->
                    change.consume()
                    // A touch at 40% of the width gives 4.8, which becomes col 4. coerceIn clamps
                    // drags that wander outside the box.
                    val col = (change.position.x / size.width * GRID_COLS)
                        .toInt().coerceIn(0, GRID_COLS - 1)
                    val row = (change.position.y / size.height * GRID_ROWS)
                        .toInt().coerceIn(0, GRID_ROWS - 1)

                    val before = scratched.value
                    val next = before.toMutableSet()
                    // Marks the 3x3 block around the touched cell. Edge cells get fewer
                    // neighbours, for example 4 at a corner.
                    for (dy in -1..1) {
                        for (dx in -1..1) {
                            val r = row + dy
                            val c = col + dx
                            if (r in 0 until GRID_ROWS && c in 0 until GRID_COLS) {
                                next.add(r * GRID_COLS + c)
                            }
                        }
                    }
                    // State is written only when new cells were added, so repeated drags over
                    // cleared areas cause no redraw.
                    if (next.size != before.size) {
                        scratched.value = next
                        // The limit is 84 * 0.5 = 42.0, so a set of 43 triggers the reveal. The
                        // flag check makes the callback fire at most once.
                        if (!revealedOnce.value && next.size > GRID_COLS * GRID_ROWS * REVEAL_THRESHOLD) {
                            revealedOnce.value = true
                            onRevealed()
                        }
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Solid foil base.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(FoilInk, FoilShape),
        )
        // Layered above the dark base and below the legend text.
        ChevronTexture(modifier = Modifier.fillMaxSize())
        Text(
            text = "S C R A T C H   H E R E",
            color = FoilAccent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun ChevronTexture(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val spacing = 34f
        val chevronH = 16f
        val half = 9f
        // Only the stroke width scales with density; spacing and chevron sizes are raw pixels.
        val stroke = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Starting at a negative offset and looping 20px past each edge lets the pattern bleed off
        // all sides.
        var y = -chevronH / 2
        while (y < size.height + 20f) {
            var x = -chevronH / 2
            while (x < size.width + 20f) {
                val p = Path().apply {
                    // Each chevron is an open right-pointing path from (x, y) to (x+9, y+8) to (x,
                    // y+16).
                    moveTo(x, y)
                    lineTo(x + half, y + chevronH / 2)
                    lineTo(x, y + chevronH)
                }
                drawPath(p, color = Color.White.copy(alpha = 0.07f), style = stroke)
                x += spacing
            }
            // Rows step 28px (16 + 12) and columns step 34px.
            y += chevronH + 12f
        }
    }
}
