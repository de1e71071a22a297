package app.garlerex.keyboard.ime

/**
 * Pure state transitions for the control surface.
 */
object DashboardPresenter {

    /** Tapping a tab opens it; tapping the open tab collapses back to stats. */
    fun togglePane(current: DashboardPane, tapped: DashboardPane): DashboardPane =
        if (current == tapped) DashboardPane.Stats else tapped

    /**
     * Passes every input through unchanged into one snapshot; giftedBy falls back to the same
     * default DashboardUiState uses.
     */
    fun present(
        active: Boolean,
        pane: DashboardPane,
        stats: DashboardStats,
        prefs: DashboardPrefs,
        giftedBy: String = "a Relay user",
    ): DashboardUiState = DashboardUiState(active, pane, stats, prefs, giftedBy)
}
