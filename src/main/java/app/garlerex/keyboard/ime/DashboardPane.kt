package app.garlerex.keyboard.ime

/** Panes the dashboard can switch between. */
enum class DashboardPane { Stats, Gift, Prefs }
