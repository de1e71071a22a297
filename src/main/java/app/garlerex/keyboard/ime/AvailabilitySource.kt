package app.garlerex.keyboard.ime

/** Source of busy-calendar data. */
internal interface AvailabilitySource {
    fun connected(): Boolean
    fun isStale(): Boolean
    fun dayChips(): List<DayChip>
    fun busyText(dayOffset: Int?, isWeek: Boolean): String?
}
