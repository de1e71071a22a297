package app.garlerex.keyboard.ime

/** Source of busy-calendar data. */
internal interface AvailabilitySource {
    fun connected(): Boolean
    val isStale: Boolean
    fun dayChips(): List<DayChip>
    fun busyText(dayIndex: Int?, wholeWeek: Boolean): String
}
