package app.garlerex.keyboard.ime

/** Vault state plus item and people counts. */
data class DashboardPrefs(
    val vaultUnlocked: Boolean = false,
    val itemCount: Int = 0,
    val peopleCount: Int = 0,
)
