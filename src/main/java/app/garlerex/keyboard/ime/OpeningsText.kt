/*
 * Turns bookable slots into one readable sentence for a single day, the rest of this week, or any
 * range label the caller passes. dayText and thisWeekText filter the slots by time and then call
 * text, which sorts them, caps the list, groups slots by staff and local date, and joins the
 * groups. The private helpers turn fractional epoch seconds into dates, day names and lowercase
 * clock times in the given zone.
 */
package app.garlerex.keyboard.ime

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * Shared, pure formatting of bookable slots → spoken-friendly text. Empty ranges offer the
 * following week; long lists are capped with a remainder count.
 */
object OpeningsText {
    /** "Openings <rangeLabel> (<zone>): Wed with <staff>: 2:30pm, 3:00pm · Thu: 9:00am. Which suits?" */
    fun text(
        slots: List<BookableSlot>,
        rangeLabel: String,
        zone: ZoneId,
        nowEpochSec: Double,
        maxListed: Int = 8,
    ): String {
        val zoneName = AvailabilityText.friendlyTimeZoneName(zone)
        // An empty list returns here, so the caller's range label goes straight into the fully
        // booked question.
        if (slots.isEmpty()) return "Fully booked $rangeLabel. Shall I check the following week?"
        val ordered = slots.sortedBy { it.startEpochSec }
        val shown = ordered.take(maxListed)
        // Counted from the full sorted list, so 11 slots with maxListed 8 gives " (+3 more)".
        val remainder = ordered.size - shown.size
        val groups = LinkedHashMap<String, MutableList<BookableSlot>>()
        for (s in shown) {
            // A null staff and an empty staff share a key. LinkedHashMap orders groups by each
            // key's first slot, so one person's later slot that day joins their earlier group.
            val key = (s.staff ?: "") + "|" + dayKey(s.startEpochSec, zone)
            groups.getOrPut(key) { mutableListOf() }.add(s)
        }
        val parts =
            groups.values.map { group ->
                val first = group.first()
                val day = friendlyDay(first.startEpochSec, nowEpochSec, zone)
                val times = group.joinToString(", ") { timeLabel(it.startEpochSec, zone) }
                val staff = first.staff
                // Without a staff name the group reads just "Wed: 9:00am".
                val who = if (!staff.isNullOrEmpty()) " with $staff" else ""
                "$day$who: $times"
            }
        var body = parts.joinToString(" · ")
        if (remainder > 0) body += " (+$remainder more)"
        return "Openings $rangeLabel ($zoneName): $body. Which suits?"
    }

    /** Time-of-day aware "today" that drops openings already in the past. */
    fun dayText(
        slots: List<BookableSlot>,
        dayOffset: Int,
        nowEpochSec: Double,
        zone: ZoneId,
    ): String {
        // The window runs from this date's start to the next date's start, so 23 or 25 hour days
        // around daylight changes are still covered.
        val day =
            Instant.ofEpochMilli(Math.round(nowEpochSec * 1000)).atZone(zone).toLocalDate()
                .plusDays(dayOffset.toLong())
        val dayStartInstant = day.atStartOfDay(zone).toInstant()
        val dayStart = dayStartInstant.epochSecond.toDouble()
        val nextStart = day.plusDays(1).atStartOfDay(zone).toInstant().epochSecond.toDouble()
        // For today the lower bound is now, which drops slots already past.
        val lower = if (dayOffset == 0) nowEpochSec else dayStart
        val upper = nextStart
        val forDay = slots.filter { it.startEpochSec >= lower && it.startEpochSec < upper }
        val label =
            when (dayOffset) {
                0 -> "today"
                1 -> "tomorrow"
                else -> "on ${day.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)}"
            }
        return text(forDay, label, zone, nowEpochSec)
    }

    /** The week's remaining openings (from now on). */
    fun thisWeekText(
        slots: List<BookableSlot>,
        nowEpochSec: Double,
        zone: ZoneId,
    ): String = text(slots.filter { it.startEpochSec >= nowEpochSec }, "this week", zone, nowEpochSec)

    private fun dayKey(
        epochSec: Double,
        zone: ZoneId,
    ): String = Instant.ofEpochMilli(Math.round(epochSec * 1000)).atZone(zone).toLocalDate().toString()

    private fun friendlyDay(
        epochSec: Double,
        nowEpochSec: Double,
        zone: ZoneId,
    ): String {
        val d = Instant.ofEpochMilli(Math.round(epochSec * 1000)).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(Math.round(nowEpochSec * 1000)).atZone(zone).toLocalDate()
        // Dates are compared in the zone, not by elapsed hours.
        if (d == today) return "Today"
        if (d == today.plusDays(1)) return "Tomorrow"
        val name = d.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
        return name
    }

    private fun timeLabel(
        epochSec: Double,
        zone: ZoneId,
    ): String {
        val fmt = DateTimeFormatter.ofPattern("h:mma", Locale.ENGLISH)
        // 14:30 formats as "2:30PM" and is lowercased to "2:30pm".
        return Instant.ofEpochMilli(Math.round(epochSec * 1000)).atZone(zone).format(fmt).lowercase(Locale.ENGLISH)
    }
}
