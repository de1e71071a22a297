package app.garlerex.keyboard.ui.keyboard

import android.content.Context
import android.media.AudioManager
import app.garlerex.keyboard.ui.Haptics
import app.garlerex.keyboard.ui.KeyboardFeedbackPrefs
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

/**
 * Plays the standard keyboard click and the key haptic. Every feedback path is gated by
 * [KeyboardFeedbackPrefs]: the click by the key-sounds pref, the haptic by the haptics pref.
 */
class KeyboardFeedback(
    private val context: Context,
    private val haptics: Haptics,
) {
    /**
     * Resolved on the first click, then reused. It is null when the service is not an
     * AudioManager, and the click is then skipped.
     */
    private val audio: AudioManager? by lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }

    /** The click, played only when key sounds are enabled. */
    private fun click() {
        // Prefs are read on every call, so a settings toggle applies to the next key without
        // rebuilding this object.
        if (KeyboardFeedbackPrefs.keySoundsEnabled(context)) {
            // Defensive: a broken/absent audio service must never take down a keystroke.
            runCatching { audio?.playSoundEffect(AudioManager.FX_KEY_CLICK) }
        }
    }

    /** Fires the given haptic when haptics are enabled. */
    private fun haptic(fire: Haptics.() -> Unit) {
        if (KeyboardFeedbackPrefs.hapticsEnabled(context)) haptics.fire()
    }

    /** Click plus selection haptic. */
    fun selection() {
        // Sound and haptic are gated separately. Either can play while the other is off, and the
        // click always comes first.
        click()
        if (KeyboardFeedbackPrefs.hapticsEnabled(context)) haptics.selection()
    }

    /** Click plus impact haptic. */
    fun impact() {
        click()
        if (KeyboardFeedbackPrefs.hapticsEnabled(context)) haptics.impact()
    }

    /** Click plus success haptic. */
    fun success() {
        click()
        if (KeyboardFeedbackPrefs.hapticsEnabled(context)) haptics.success()
    }

    /** Click plus warning haptic. */
    fun warning() {
        click()
        if (KeyboardFeedbackPrefs.hapticsEnabled(context)) haptics.warning()
    }

    /** Click plus error haptic. */
    fun error() {
        click()
        if (KeyboardFeedbackPrefs.hapticsEnabled(context)) haptics.error()
    }
}

/** [KeyboardFeedback] remembered against the view + context, so one instance is reused
 *  for as long as both stay the same (and the lazy AudioManager is resolved once). */
@Composable
fun rememberKeyboardFeedback(): KeyboardFeedback {
    val view = LocalView.current
    val context = LocalContext.current
    // A new view or context builds a fresh instance, so Haptics never keeps a replaced view.
    return remember(view, context) { KeyboardFeedback(context, Haptics(view)) }
}
