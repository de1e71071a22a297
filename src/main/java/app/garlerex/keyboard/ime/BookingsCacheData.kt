/*
 * A cached set of bookable slots for one business, plus the zone used to read them.
 */
package app.garlerex.keyboard.ime

import java.time.ZoneId

data class BookingsCacheData(
    val updatedAt: Double,
    val businessName: String,
    val slots: List<BookableSlot>,
    /** IANA zone id, e.g. "Europe/Rome". */
    val timeZoneIdentifier: String,
) {
    /**
     * If the stored id fails to parse, this falls back to the device zone instead of throwing.
     */
    val zoneId: ZoneId
        get() = runCatching { ZoneId.of(timeZoneIdentifier) }.getOrDefault(ZoneId.systemDefault())
}
