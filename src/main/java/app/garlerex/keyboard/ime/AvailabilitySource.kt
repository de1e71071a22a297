package app.garlerex.keyboard.ime

/** Source of busy-calendar data. */
internal interface AvailabilitySource {
    fun connected(): Boolean
    fun isStale(): Boolean
    fun dayChips(): List<DayChip>
    fun busyText(dayOffset: Int?, isWeek: Boolean): String?
}

// A last sync older than this marks the data stale (seconds).
private const val STALE_SECONDS = 6.0 * 3600.0
