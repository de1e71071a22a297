package app.garlerex.keyboard.ime

/**
 * Minimal bookable-times source the keyboard needs.
 */
interface OpeningsSource {
    fun connected(): Boolean

    fun dayChips(): List<DayChip>

    /**
     * Returns null when the source has no text to offer, which differs from an empty string.
     */
    fun openingsText(dayOffset: Int?, isWeek: Boolean): String?

    fun isStale(): Boolean

    fun businessName(): String?
}
