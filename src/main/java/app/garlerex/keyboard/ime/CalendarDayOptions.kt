/*
 * Builds two weeks of English-labelled day chips, each paired with its day offset from today in
 * the given zone.
 */
package app.garlerex.keyboard.ime

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

object CalendarDayOptions {

    fun options(nowEpochSec: Double, zone: ZoneId): List<DayChip> {
        // Seconds are rounded to whole milliseconds before zoning; for example, 1.0005 s becomes
        // 1001 ms.
        val now = Instant.ofEpochMilli(Math.round(nowEpochSec * 1000.0)).atZone(zone)
        val today: LocalDate = now.toLocalDate()
        val out = mutableListOf(
            DayChip("Today", 0),
            DayChip("Tomorrow", 1),
        )
        // Offsets 2 to 6 are labelled with the full weekday name.
        for (offset in 2..6) {
            val date = today.plusDays(offset.toLong())
            val name = date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
            out.add(DayChip(name, offset))
        }
        // Offsets 7 to 13 repeat weekdays from the first week, so their labels add the day of
        // month and a short month name.
        for (offset in 7..13) {
            val date = today.plusDays(offset.toLong())
            val weekday = date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
            val month = date.month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
            out.add(DayChip("$weekday ${date.dayOfMonth} $month", offset))
        }
        return out
    }
}
