package app.garlerex.keyboard.ui

import androidx.compose.runtime.MutableState

private fun next(flow: List<String>, stepState: MutableState<Int>) {
    // The step stays below flow.size, so it is always a valid index.
    if (stepState.value < flow.size - 1) stepState.value += 1
}
