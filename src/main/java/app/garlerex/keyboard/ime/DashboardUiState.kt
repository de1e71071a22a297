package app.garlerex.keyboard.ime

/** Everything the stats surface needs, as one immutable snapshot. */
data class DashboardUiState(
    val active: Boolean = false,
    val pane: DashboardPane = DashboardPane.Stats,
    val stats: DashboardStats = DashboardStats(),
    val prefs: DashboardPrefs = DashboardPrefs(),
    val giftedBy: String = "a Relay user",
)
