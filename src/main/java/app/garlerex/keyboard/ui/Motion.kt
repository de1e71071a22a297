/*
 * Provides two one-shot entrance animations for Compose content: a fade-and-lift modifier and a
 * scaling brand mark. Each drives its own Animatable from a LaunchedEffect that runs once each
 * time the content enters composition.
 */
package app.garlerex.keyboard.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import app.garlerex.keyboard.ui.theme.RelayMark

/** Fades and lifts the content in once, [delayMs] after it first shows. */
fun Modifier.reveal(delayMs: Int = 0): Modifier = composed {
    val progress = remember { Animatable(0f) }
    // Keyed on Unit, so a later change to delayMs does not restart an animation that is already
    // running or finished.
    LaunchedEffect(Unit) { progress.animateTo(1f, tween(durationMillis = 420, delayMillis = delayMs)) }
    graphicsLayer {
        alpha = progress.value
        // The offset shrinks as progress grows; at progress 0.5 the content is half opaque and
        // sits 12 pixels below its resting place.
        translationY = (1f - progress.value) * 24f
    }
}

/** The brand mark, growing into place once when it first shows. */
@Composable
fun AnimatedRelayMark(color: Color, modifier: Modifier = Modifier) {
    val scale = remember { Animatable(0.6f) }
    LaunchedEffect(Unit) { scale.animateTo(1f, tween(durationMillis = 500)) }
    RelayMark(color, modifier.graphicsLayer { scaleX = scale.value; scaleY = scale.value })
}
