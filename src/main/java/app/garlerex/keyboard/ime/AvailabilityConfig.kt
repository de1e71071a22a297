/*
 * Holds scheduling settings, with work hours given as minutes from midnight (540 means 9:00), and
 * resolves the configured time zone.
 */
package app.garlerex.keyboard.ime

import java.time.ZoneId

/** Availability settings, read from the cache's `config` object. */
data class AvailabilityConfig(
    val workStartMinutes: Int = 9 * 60,
    val workEndMinutes: Int = 18 * 60,
    val bufferMinutes: Int = 15,
    val minSlotMinutes: Int = 30,
    val includeWeekends: Boolean = false,
    val maxListedBlocks: Int = 6,
    val timeZoneIdentifier: String = java.time.ZoneId.systemDefault().id,
    val perDay: List<DayWindow>? = null,
) {
    /**
     * The zone is resolved again on every read, and an unknown or malformed id falls back to the
     * system default.
     */
    val zoneId: ZoneId
        get() = try {
            ZoneId.of(timeZoneIdentifier)
        } catch (_: Throwable) {
            ZoneId.systemDefault()
        }
}
