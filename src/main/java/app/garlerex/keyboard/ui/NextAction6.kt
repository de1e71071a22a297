package app.garlerex.keyboard.ui

import androidx.compose.runtime.MutableState

private fun next(flow: List<String>, stepState: MutableState<Int>) {
    // Never moves past the last step. From index 0 an empty flow stays at 0.
    if (stepState.value < flow.size - 1) stepState.value += 1
}
