package app.garlerex.keyboard.ime

/**
 * Parsed availability cache. Times are kept as the Doubles stored in the JSON.
 */
data class AvailabilityCacheData(
    val updatedAt: Double,
    val busy: List<BusyInterval>,
    val config: AvailabilityConfig,
    val sources: List<String>,
    /** Coverage window bounds. Null when unknown. */
    val coverageFrom: Double?,
    val coverageTo: Double?,
)
