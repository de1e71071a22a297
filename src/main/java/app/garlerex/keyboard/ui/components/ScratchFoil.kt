package app.garlerex.keyboard.ui.components

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Scratch-to-reveal wrapper. [prize] renders the content hidden underneath a
 * foil; dragging the finger clears the foil cell by cell (erasure via
 * BlendMode.Clear, so the prize beneath appears). Once more than [revealThreshold]
 * of the cells have been scratched, [onRevealed] is fired once. While [revealed]
 * is true the foil is not drawn at all.
 */
@Composable
fun ScratchFoil(
    revealed: Boolean,
    onRevealed: () -> Unit,
    modifier: Modifier = Modifier,
    cols: Int = 12,
    rows: Int = 7,
    revealThreshold: Float = 0.5f,
    cornerRadius: Dp = 16.dp,
    caption: String = "S C R A T C H   H E R E",
    prize: @Composable BoxScope.() -> Unit,
) {
    val totalCells = cols * rows
    // A plain array is not observed by Compose, so scratchedCount is what triggers redraws. The
    // array is rebuilt when cols or rows change.
    val scratched = remember(cols, rows) { BooleanArray(totalCells) }
    val scratchedCount = remember { mutableStateOf(0) }
    val revealFired = remember { mutableStateOf(false) }

    val density = LocalDensity.current
    val cornerPx = with(density) { cornerRadius.toPx() }
    val captionSizePx = with(density) { 12.sp.toPx() }

    Box(modifier = modifier) {
        // Prize layer — always rendered underneath; the foil sits on top until cleared.
        Box(modifier = Modifier.fillMaxSize(), content = prize)

        // Once revealed, the Canvas leaves composition, so both drawing and drag handling stop.
        if (!revealed) {
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    // Required for BlendMode.Clear to punch real transparency through
                    // to the backdrop beneath the Canvas, rather than just drawing solid.
                    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                    .pointerInput(totalCells) {
                        detectDragGestures(
                            onDragStart = { startOffset ->
                                if (markCell(startOffset, size, cols, rows, scratched)) {
                                    // Only newly cleared cells are counted, so the count always
                                    // equals the number of true entries.
                                    scratchedCount.value++
                                }
                                maybeReveal(totalCells, revealThreshold, onRevealed, revealFired, scratchedCount)
                            },
                            onDrag = { change, _ ->
                                if (markCell(change.position, size, cols, rows, scratched)) {
                                    scratchedCount.value++
                                }
                                maybeReveal(totalCells, revealThreshold, onRevealed, revealFired, scratchedCount)
                            },
                        )
                    },
            ) {
                // Read the count so the foil is redrawn whenever a new cell is cleared.
                scratchedCount.value
                drawFoil(cols, rows, scratched, caption, cornerPx, captionSizePx)
            }
        }
    }
}

private fun maybeReveal(
    total: Int,
    threshold: Float,
    onRevealed: () -> Unit,
    revealFired: MutableState<Boolean>,
    scratchedCount: MutableState<Int>,
) {
    // Strictly greater than: with the default 12 × 7 = 84 cells and 0.5, the threshold is 42, so
    // the 43rd cleared cell fires. revealFired keeps onRevealed from firing on later drags.
    if (!revealFired.value && scratchedCount.value > total * threshold) {
        revealFired.value = true
        onRevealed()
    }
}

/** Marks the cell under [pos] as scratched. Returns true if this was a newly-cleared cell. */
private fun markCell(
    pos: Offset,
    size: IntSize,
    cols: Int,
    rows: Int,
    scratched: BooleanArray,
): Boolean {
    // Before layout the size is zero, and dividing by it would produce non-finite positions, so no
    // cell is marked.
    if (size.width <= 0 || size.height <= 0) return false
    // Drags that leave the canvas are clamped to the edge cells. For example, width 600, 12
    // columns and x = 610 gives 12.2, which truncates to 12 and clamps to 11.
    val col = ((pos.x / size.width) * cols).toInt().coerceIn(0, cols - 1)
    val row = ((pos.y / size.height) * rows).toInt().coerceIn(0, rows - 1)
    // Row-major index. drawFoil reverses it with i % cols and i / cols.
    val index = row * cols + col
    if (scratched[index]) return false
    scratched[index] = true
    return true
}

private fun DrawScope.drawFoil(
    cols: Int,
    rows: Int,
    scratched: BooleanArray,
    caption: String,
    cornerPx: Float,
    captionSizePx: Float,
) {
    // 1) Foil base.
    drawRoundRect(
        brush = Brush.linearGradient(
            colors = listOf(
                Color(0xFF242422),
                Color(0xFF1A1A1A),
                Color(0xFF2E2E26),
            ),
        ),
        cornerRadius = CornerRadius(cornerPx, cornerPx),
    )

    // 2) Chevron texture so the foil reads as scratchable, not a flat fill.
    val hatchColor = Color.White.copy(alpha = 0.07f)
    val hatchStep = 34f
    val hatch = Path()
    // Starting at -8 and running 20 past each edge keeps partial chevrons at the borders. Each
    // chevron is 9 wide and 16 tall, repeated every 34 across and 28 down.
    var y = -8f
    while (y < size.height + 20f) {
        var x = -8f
        while (x < size.width + 20f) {
            hatch.moveTo(x, y)
            hatch.lineTo(x + 9f, y + 8f)
            hatch.lineTo(x, y + 16f)
            x += hatchStep
        }
        y += 28f
    }
    drawPath(
        path = hatch,
        color = hatchColor,
        style = Stroke(width = 3f, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )

    // 3) Caption via the platform canvas.
    drawContext.canvas.nativeCanvas.apply {
        val paint = Paint().apply {
            color = android.graphics.Color.argb(230, 255, 255, 235)
            textSize = captionSizePx
            isAntiAlias = true
            isFakeBoldText = true
            textAlign = Paint.Align.CENTER
        }
        // drawText's y is the baseline, so dropping it by 0.35 of the text size roughly centres
        // the caption vertically.
        drawText(caption, size.width / 2f, size.height / 2f + captionSizePx * 0.35f, paint)
    }

    // 4) Clear the cells already scratched — punches actual holes.
    if (cols > 0 && rows > 0) {
        val cellW = size.width / cols
        val cellH = size.height / rows
        for (i in scratched.indices) {
            if (!scratched[i]) continue
            val c = i % cols
            val r = i / cols
            drawRect(
                color = Color.Transparent,
                topLeft = Offset(c * cellW, r * cellH),
                size = Size(cellW.coerceAtLeast(1f), cellH.coerceAtLeast(1f)),
                blendMode = BlendMode.Clear,
            )
        }
    }
}
