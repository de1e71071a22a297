package app.garlerex.keyboard.ui

import androidx.compose.runtime.MutableState

private fun next(flow: List<String>, stepState: MutableState<Int>) {
    // Stops at the last index. For example, with three steps index 2 stays put.
    if (stepState.value < flow.size - 1) stepState.value += 1
}
