/*
 * Turns weekly business-hour windows and existing bookings into bookable appointment start times,
 * then renders a slot list as a short reply sentence. computeSlots pads each booking by the gap,
 * merges the padded ranges through AvailabilityEngine.mergedBusy, and walks each local day of the
 * range, stepping fixed-length slots through that weekday's windows. It keeps only the slots that
 * touch no busy range. text sorts and caps the slots, groups them by staff and local day in
 * first-seen order, and formats each group with the day-name and 12-hour time helpers.
 */
package app.garlerex.keyboard.domain.availability

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Locale

/**
 * Booking engine. Slots are derived from the busy periods merged by
 * [AvailabilityEngine].
 */
object BookingEngine {

    /**
     * All start times between [range] where a [slotMinutes] appointment fits
     * inside business hours and is >= [gapMinutes] clear of every booking.
     */
    fun computeSlots(
        hours: BusinessHours,
        booked: List<TimeRange>,
        range: TimeRange,
        slotMinutes: Int,
        gapMinutes: Int = 0,
        staff: String? = null,
        zoneId: ZoneId = ZoneId.systemDefault(),
        maxSlots: Int = 200,
    ): List<BookableSlot> {
        // A zero slot length would divide by zero in the alignment modulo and never advance the
        // cursor, so non-positive lengths give an empty result.
        if (slotMinutes <= 0) return emptyList()
        val gapSec = gapMinutes * 60L
        // Expand each booking by the gap on both sides, then let the shared
        // merge normalize (touching expansions coalesce correctly).
        val busy = AvailabilityEngine.mergedBusy(
            booked.map { TimeRange(it.start.minusSeconds(gapSec), it.end.plusSeconds(gapSec)) }
        )
        val out = mutableListOf<BookableSlot>()
        val slotSec = slotMinutes * 60L
        // Starts at local midnight of the range start's day so that day's windows are still
        // visited; times before range.start are clipped below.
        var day = range.start.atZone(zoneId).toLocalDate().atStartOfDay(zoneId)

        while (day.toInstant().isBefore(range.end) && out.size < maxSlots) {
            val dow = day.dayOfWeek.value
            // Windows are looked up by ISO weekday; a day with no entry, such as Saturday under
            // BusinessHours.standard, contributes nothing.
            for (window in hours.windows[dow].orEmpty()) {
                if (out.size >= maxSlots) break
                val wStart = day.toLocalDateTime().plusMinutes(window.first.toLong()).atZone(zoneId).toInstant()
                val wEnd = day.toLocalDateTime().plusMinutes(window.last.toLong()).atZone(zoneId).toInstant()
                var t = if (wStart.isAfter(range.start)) wStart else range.start
                // Align the cursor to slot boundaries measured from the window
                // start, so a range starting mid-slot still yields on-grid times.
                if ((t.epochSecond - wStart.epochSecond) % slotSec != 0L) {
                    val k = Math.ceil((t.epochSecond - wStart.epochSecond).toDouble() / slotSec)
                        .toLong()
                    t = wStart.plusSeconds(k * slotSec)
                }
                // A slot must end by both the window end and the range end; one ending exactly at
                // the limit is kept because the loop only rejects isAfter.
                val limit = if (wEnd.isBefore(range.end)) wEnd else range.end
                while (!t.plusSeconds(slotSec).isAfter(limit)) {
                    val e = t.plusSeconds(slotSec)
                    val slot = TimeRange(t, e)
                    if (busy.none { it.overlaps(slot) }) {
                        out.add(BookableSlot(slot.start, slot.end, staff))
                        // This break leaves only the inner loop; the checks on the window loop and
                        // the day loop stop the rest.
                        if (out.size >= maxSlots) break
                    }
                    t = e
                }
            }
            // plusDays on a zoned value keeps local midnight across daylight-saving shifts.
            day = day.plusDays(1)
        }
        return out
    }

    /** Summarises the slots as a sentence ending with a which-suits question. */
    fun text(
        slots: List<BookableSlot>,
        rangeLabel: String,
        config: AvailabilityConfig,
        now: Instant = Instant.now(),
        maxListed: Int = 8,
    ): String {
        val zone = config.zoneId
        val tz = AvailabilityEngine.friendlyTimeZoneName(zone)

        if (slots.isEmpty()) {
            return "Fully booked $rangeLabel. Shall I check the following week?"
        }

        val sorted = slots.sortedBy { it.start }
        val shown = sorted.take(maxListed)
        val remaining = sorted.size - shown.size
        val groups = linkedMapOf<String, MutableList<BookableSlot>>()
        for (slot in shown) {
            // Staff is part of the key, so the same day with different staff forms separate
            // groups; null staff maps to an empty prefix.
            val key = "${slot.staff ?: ""}|${dayKey(slot.start, zone)}"
            groups.getOrPut(key) { mutableListOf() }.add(slot)
        }

        val parts = groups.values.map { group ->
            val day = friendlyDay(group[0].start, now, zone)
            val times = group.joinToString(", ") { timeLabel(it.start, zone) }
            val who = group[0].staff
            val lead = if (!who.isNullOrEmpty()) "$day with $who" else day
            "$lead: $times"
        }

        var body = parts.joinToString(" · ")
        if (remaining > 0) body += " (+$remaining more)"
        return "Openings $rangeLabel ($tz): $body. Which suits?"
    }

    private fun dayKey(i: Instant, zone: ZoneId): String {
        val d = i.atZone(zone).toLocalDate()
        return "${d.year}-${d.monthValue}-${d.dayOfMonth}"
    }

    private fun friendlyDay(i: Instant, now: Instant, zone: ZoneId): String {
        val day = i.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        return when (day) {
            today -> "Today"
            today.plusDays(1) -> "Tomorrow"
            else -> i.atZone(zone).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.US)
        }
    }

    private fun timeLabel(i: Instant, zone: ZoneId): String {
        val z = i.atZone(zone)
        // Hour 0 becomes 12, so 00:30 reads 12:30am and 13:05 reads 1:05pm.
        val h12 = ((z.hour % 12).let { if (it == 0) 12 else it })
        val ap = if (z.hour < 12) "am" else "pm"
        val mm = z.minute.toString().padStart(2, '0')
        return "$h12:$mm$ap"
    }
}
