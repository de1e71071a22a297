/*
 * Adapts the cached bookings to OpeningsSource, reading them through BookingsCacheJson and handing
 * chip and text building to CalendarDayOptions and OpeningsText, with an injectable clock in epoch
 * seconds.
 */
package app.garlerex.keyboard.ime

import android.content.Context
import java.time.ZoneId

/** The cached bookings as an [OpeningsSource]. No cache ⇒ disconnected; a cache
 *  older than 6h ⇒ [isStale]. */
class SharedPrefsOpeningsSource(
    private val context: Context,
    private val nowEpochSec: () -> Double = { System.currentTimeMillis() / 1000.0 },
) : OpeningsSource {

    // A getter, not a stored field, so every access reads the cache again and sees current data.
    private val cache: BookingsCacheData? get() = BookingsCacheJson.read(context)

    override fun connected(): Boolean = cache != null

    override fun isStale(): Boolean {
        // Without a cache this answers false, so a disconnected source is never also stale.
        val c = cache ?: return false
        // Age is in seconds against 21600; exactly 21600 seconds old is still fresh, 21601 is
        // stale.
        return (nowEpochSec() - c.updatedAt) > 6 * 3600.0
    }

    // Null is returned for a missing cache, a null name, or an empty or whitespace-only name.
    override fun businessName(): String? = cache?.businessName?.takeIf { it.isNotBlank() }

    override fun dayChips(): List<DayChip> =
        CalendarDayOptions.options(nowEpochSec(), cache?.zoneId ?: ZoneId.systemDefault())

    override fun openingsText(dayOffset: Int?, isWeek: Boolean): String? {
        val c = cache ?: return null
        val zone = c.zoneId
        val now = nowEpochSec()
        return if (isWeek) {
            OpeningsText.thisWeekText(c.slots, now, zone)
        } else {
            // A null dayOffset falls back to day 0.
            OpeningsText.dayText(c.slots, dayOffset ?: 0, now, zone)
        }
    }
}
