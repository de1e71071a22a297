/*
 * Day panel snapshot, defaulting to inactive, no chips, no business name.
 */
package app.garlerex.keyboard.ime

data class DayPanelState(
    val active: Boolean = false,
    val chips: List<DayChip> = emptyList(),
    val stale: Boolean = false,
    val businessName: String? = null,
)
