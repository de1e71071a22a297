package app.garlerex.keyboard.ime

/** A per-day window, with start and end given in minutes. */
data class DayWindow(
    val enabled: Boolean,
    val startMinutes: Int,
    val endMinutes: Int,
)
