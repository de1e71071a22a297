package app.garlerex.keyboard.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class BackspacePressGesture(
    private val pressed: MutableState<Boolean>,
) : suspend PressGestureScope.(Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        pressed.value = true
        // The finally clears pressed on release and also when awaitRelease throws on cancel, so
        // the key never stays held.
        try {
            scope.awaitRelease()
        } finally {
            pressed.value = false
        }
    }
}
