@file:JvmName("KeyboardFeedbackKt")

package app.garlerex.keyboard.ui.keyboard

import android.content.Context
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import app.garlerex.keyboard.ui.Haptics

/** [KeyboardFeedback] remembered against the view + context, so one instance is reused
 *  for as long as both stay the same (and the lazy AudioManager is resolved once). */
@Composable
fun rememberKeyboardFeedback(): KeyboardFeedback {
    val view = LocalView.current
    val context = LocalContext.current
    // A new view or context builds a fresh instance, so Haptics never keeps a replaced view.
    return remember(view, context) { KeyboardFeedback(context, Haptics(view)) }
}
