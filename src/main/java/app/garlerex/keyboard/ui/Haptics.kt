package app.garlerex.keyboard.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

/** The app's haptic vocabulary, played through the view so the system's touch settings apply. */
class Haptics(private val view: View) {
    fun selection() = play(HapticFeedbackConstants.CLOCK_TICK)
    fun impact() = play(HapticFeedbackConstants.VIRTUAL_KEY)
    fun success() = play(if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.CONTEXT_CLICK)
    fun warning() = play(HapticFeedbackConstants.LONG_PRESS)
    fun error() = play(if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS)

    private fun play(constant: Int) {
        view.performHapticFeedback(constant)
    }
}

/** [Haptics] for the current view, kept while the view stays the same. */
@Composable
fun rememberHaptics(): Haptics {
    val view = LocalView.current
    return remember(view) { Haptics(view) }
}
