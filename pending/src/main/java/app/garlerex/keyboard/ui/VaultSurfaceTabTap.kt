package app.garlerex.keyboard.ui

import app.garlerex.keyboard.domain.KeyboardTab
import app.garlerex.keyboard.ui.keyboard.KeyboardFeedback

private class VaultSurfaceTabTap(
    private val feedback: KeyboardFeedback,
    private val onTabSelected: (KeyboardTab) -> Unit,
    private val tab: KeyboardTab,
) : () -> Unit {
    /**
     * The selection haptic fires before the tab change is reported.
     */
    override fun invoke() {
        feedback.selection()
        onTabSelected(tab)
    }
}
