/*
 * Adapts the cached availability to AvailabilitySource, reading it through AvailabilityCacheJson
 * and handing chip and text building to CalendarDayOptions and AvailabilityText, with an
 * injectable clock in epoch seconds.
 */
package app.garlerex.keyboard.ime

import android.content.Context
import java.time.ZoneId

/** The cached availability as an [AvailabilitySource]. No cache ⇒ disconnected;
 *  a cache older than 6h ⇒ stale. */
class SharedPrefsAvailabilitySource(
    private val context: Context,
    private val nowEpochSec: () -> Double = { System.currentTimeMillis() / 1000.0 },
) : AvailabilitySource {

    // A getter, not a stored field, so every access reads the cache again and sees current data.
    private val cache: AvailabilityCacheData? get() = AvailabilityCacheJson.read(context)

    override fun connected(): Boolean = cache != null

    override fun isStale(): Boolean {
        // Without a cache this answers false, so a disconnected source is never also stale.
        val c = cache ?: return false
        // Age is in seconds against 21600; exactly 21600 seconds old is still fresh, 21601 is
        // stale.
        return (nowEpochSec() - c.updatedAt) > 6 * 3600.0
    }

    override fun dayChips(): List<DayChip> =
        CalendarDayOptions.options(nowEpochSec(), cache?.config?.zoneId ?: ZoneId.systemDefault())

    override fun busyText(dayOffset: Int?, isWeek: Boolean): String? {
        // Reads the cache once, so the busy list, config and coverage all come from one read.
        val c = cache ?: return null
        val now = nowEpochSec()
        return if (isWeek) {
            AvailabilityText.thisWeekText(c.busy, now, c.config)
        } else {
            // A null dayOffset falls back to day 0.
            AvailabilityText.dayTextIfCovered(
                c.busy, dayOffset ?: 0, now, c.config, c.coverageFrom, c.coverageTo, c.updatedAt
            )
        }
    }
}
