/*
 * Computes free time and turns it into a spoken reply. Busy intervals are merged by mergedBusy,
 * then freeBlocks walks the range one calendar day at a time in the configured zone, cutting each
 * day's working window (from windowFor) around the busy time and trimming buffers in appendBlock.
 * text picks a wording from the block count and opennessFraction: a refusal, one gap, a list built
 * with phrase, or a morning/afternoon summary. availabilityText runs both steps in order, and
 * every day boundary is computed with startOfDay in config.zoneId.
 */
package app.garlerex.keyboard.domain.availability

import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.max

/**
 * Turns a set of busy intervals into the free stretches a human would
 * actually propose, then words them the way a person would.
 *
 * The working window is a window on the calendar day in the configured zone.
 */
object AvailabilityEngine {

    /** Union of busy intervals, sorted, adjacent-or-overlapping merged. */
    fun mergedBusy(intervals: List<TimeRange>): List<TimeRange> {
        // Intervals of zero or negative length are dropped before sorting, so they can never widen
        // a neighbour.
        val sorted = intervals.filter { it.durationSeconds > 0 }.sortedBy { it.start }
        val out = mutableListOf<TimeRange>()
        for (interval in sorted) {
            val last = out.lastOrNull()
            // Touching intervals merge as well because equal instants are not "after": 9:00–10:00
            // and 10:00–11:00 become 9:00–11:00.
            if (last != null && !interval.start.isAfter(last.end)) {
                // Taking the later end keeps contained intervals from shrinking the union, so
                // 9:00–12:00 followed by 10:00–11:00 stays 9:00–12:00.
                out[out.lastIndex] = TimeRange(last.start, maxOf(last.end, interval.end))
            } else {
                out.add(interval)
            }
        }
        return out
    }

    /**
     * Free blocks across [range] for [busy], restricted to the working window
     * on each day, minus the buffer around meetings, minus anything shorter
     * than the minimum slot.
     */
    fun freeBlocks(
        busy: List<TimeRange>,
        range: TimeRange,
        config: AvailabilityConfig
    ): List<FreeBlock> {
        val zone = config.zoneId
        val merged = mergedBusy(busy)
        val blocks = mutableListOf<FreeBlock>()

        // Days start at local midnight of the range start's day, and the loop stops once a
        // midnight reaches range.end.
        var day = startOfDay(range.start, zone)
        while (day.toInstant().isBefore(range.end)) {
            val nextDay = day.plusDays(1)
            val (enabled, windowStart, windowEnd) = windowFor(day, config)

            if (enabled) {
                // Window minutes are added to the local wall-clock time before zoning, so they
                // stay wall-clock offsets on a day when the clocks change.
                val dayStart = day.toLocalDateTime().plusMinutes(windowStart.toLong()).atZone(zone).toInstant()
                val dayEnd = day.toLocalDateTime().plusMinutes(windowEnd.toLong()).atZone(zone).toInstant()
                // Clip to the searched range so the first and last day are honest.
                val start = maxOf(dayStart, range.start)
                val limit = minOf(dayEnd, range.end)

                if (start.isBefore(limit)) {
                    // Walk the day, carving out busy time.
                    var cursor = start
                    var hadBusyBefore = false

                    for (block in merged) {
                        // Busy blocks that lie wholly outside this day's clipped window are
                        // skipped and don't mark the gap that follows as coming after a meeting.
                        if (!block.end.isAfter(start) || !block.start.isBefore(limit)) continue
                        // A block that starts at or before the cursor leaves no gap and only
                        // pushes the cursor forward.
                        if (block.start.isAfter(cursor)) {
                            // The gap end is always before dayEnd here, because block.start <
                            // limit ≤ dayEnd, so such gaps never count as running to the day's
                            // end.
                            val end = minOf(block.start, limit)
                            appendBlock(cursor, end, dayEnd, hadBusyBefore, config, blocks)
                        }
                        cursor = maxOf(cursor, block.end)
                        hadBusyBefore = true
                    }

                    if (cursor.isBefore(limit)) {
                        // runsToDayEnd is decided against the day's own end,
                        // not against the clipped limit.
                        appendBlock(cursor, limit, dayEnd, hadBusyBefore, config, blocks)
                    }
                }
            }
            day = nextDay
        }
        return blocks
    }

    private fun appendBlock(
        rawStart: Instant,
        rawEnd: Instant,
        dayEnd: Instant,
        startsAfterMeeting: Boolean,
        config: AvailabilityConfig,
        into: MutableList<FreeBlock>
    ) {
        val bufferSeconds = config.bufferMinutes * 60L
        // Reaching dayEnd is the only case where the end buffer is skipped, and if the range stops
        // before dayEnd the block doesn't count as open-ended.
        val runsToDayEnd = !rawEnd.isBefore(dayEnd)
        val start = if (startsAfterMeeting) rawStart.plusSeconds(bufferSeconds) else rawStart
        val end = if (runsToDayEnd) rawEnd else rawEnd.minusSeconds(bufferSeconds)

        // Whole seconds are used, and a span that the buffers made negative falls below the
        // minimum and is dropped.
        val length = end.epochSecond - start.epochSecond
        // With a 10-minute buffer and a 30-minute minimum, a 10:00–11:00 gap after a meeting
        // becomes 10:10–10:50, which is 40 minutes and is kept.
        if (length < config.minSlotMinutes * 60L) return
        into.add(FreeBlock(start, end, runsToDayEnd))
    }

    /**
     * Speakable text for [blocks]: none, a single gap, a short list, or a
     * summary when there are too many blocks or the range is mostly open.
     */
    fun text(
        blocks: List<FreeBlock>,
        range: TimeRange,
        rangeLabel: String,
        config: AvailabilityConfig
    ): String {
        val zone = config.zoneId
        val tz = friendlyTimeZoneName(zone)
        // One second is taken off the end so that a range ending exactly at the next midnight
        // still counts as a single day, and day names are left out.
        val rangeSpansDays = !isSameDay(range.start, range.end.minusSeconds(1), zone)

        if (blocks.isEmpty()) {
            return "Slammed $rangeLabel, no gaps of ${config.minSlotMinutes} minutes or more. Want another day?"
        }
        if (blocks.size == 1) {
            return "Only one gap $rangeLabel: ${phrase(blocks[0], config, rangeSpansDays)}."
        }

        val openness = opennessFraction(blocks, range, config)
        // Two enabled 9–17 days give 57,600 window seconds, and 43,200 free seconds gives 0.75, so
        // the reply is a summary even when the list is short.
        val tooLong = blocks.size > config.maxListedBlocks || openness > 0.7

        return if (tooLong) {
            summarised(blocks, rangeLabel, config)
        } else {
            val joined = blocks.joinToString(", ") { phrase(it, config, rangeSpansDays) }
            "Free $rangeLabel ($tz): $joined. Any of those work?"
        }
    }

    /** Convenience: busy times in, speech out. */
    fun availabilityText(
        busy: List<TimeRange>,
        range: TimeRange,
        rangeLabel: String,
        config: AvailabilityConfig
    ): String = text(freeBlocks(busy, range, config), range, rangeLabel, config)

    // ---- internals -----------------------------------------------------------

    internal fun phrase(block: FreeBlock, config: AvailabilityConfig, includeDay: Boolean): String {
        val zone = config.zoneId
        val dayPrefix = if (includeDay) "${dayLabel(block.start, zone)} " else ""
        // Open-ended blocks name only their start, so "Mon after 3:00pm".
        if (block.runsToDayEnd) {
            return "${dayPrefix}after ${timeLabel(block.start, zone, true)}"
        }
        // The start only carries am/pm when it differs from the end's.
        val sameMeridiem = meridiem(block.start, zone) == meridiem(block.end, zone)
        // 9:00am to 11:00am reads "9:00 to 11:00am", while 11:00am to 1:00pm reads "11:00am to
        // 1:00pm".
        return "$dayPrefix${timeLabel(block.start, zone, !sameMeridiem)} to ${timeLabel(block.end, zone, true)}"
    }

    private fun summarised(blocks: List<FreeBlock>, rangeLabel: String, config: AvailabilityConfig): String {
        val zone = config.zoneId
        // Blocks are grouped by the local day they start on, and only days that have at least one
        // block add to the window totals.
        val byDay = blocks.groupBy { startOfDay(it.start, zone) }

        var morningWindow = 0.0
        var afternoonWindow = 0.0
        var morningFree = 0.0
        var afternoonFree = 0.0

        for ((day, dayBlocks) in byDay) {
            val (_, s, e) = windowFor(day, config)
            // Mornings run until 13:00, afternoons from then on.
            val split = day.toLocalDateTime().plusMinutes(780).atZone(zone).toInstant()
            val windowStart = day.toLocalDateTime().plusMinutes(s.toLong()).atZone(zone).toInstant()
            val windowEnd = day.toLocalDateTime().plusMinutes(e.toLong()).atZone(zone).toInstant()
            morningWindow += max(0.0, secondsBetween(windowStart, split))
            afternoonWindow += max(0.0, secondsBetween(split, windowEnd))
            for (block in dayBlocks) {
                // Each block is clipped to the morning and afternoon halves of its day's window,
                // and negative overlaps count as zero.
                morningFree += max(0.0, secondsBetween(maxOf(block.start, windowStart), minOf(block.end, split)))
                afternoonFree += max(0.0, secondsBetween(maxOf(block.start, split), minOf(block.end, windowEnd)))
            }
        }

        // A half counts as clear when more than 60% of its window time across those days is free.
        val mornings = morningWindow > 0.0 && morningFree / morningWindow > 0.6
        val afternoons = afternoonWindow > 0.0 && afternoonFree / afternoonWindow > 0.6
        val detail = when {
            mornings && afternoons -> "most mornings and afternoons are free"
            mornings -> "mornings are mostly clear"
            afternoons -> "afternoons are mostly clear"
            else -> "plenty of gaps most days"
        }
        return "Pretty open $rangeLabel, $detail. Name a time and it'll likely work."
    }

    internal fun opennessFraction(
        blocks: List<FreeBlock>,
        range: TimeRange,
        config: AvailabilityConfig
    ): Double {
        val zone = config.zoneId
        var windowed = 0.0
        var day = startOfDay(range.start, zone)
        while (day.toInstant().isBefore(range.end)) {
            val (enabled, s, e) = windowFor(day, config)
            // Only enabled days add their window length in seconds, so (17·60 − 9·60)·60 = 28,800
            // per 9–17 day.
            if (enabled) windowed += (e - s) * 60.0
            day = day.plusDays(1)
        }
        // A range with no enabled window reports zero openness and avoids dividing by zero.
        if (windowed <= 0.0) return 0.0
        val free = blocks.sumOf { secondsBetween(it.start, it.end) }
        return free / windowed
    }

    /**
     * Working window for [day]: whether it is enabled, and its start and end
     * in minutes from the start of the day.
     */
    internal fun windowFor(
        day: ZonedDateTime,
        config: AvailabilityConfig
    ): Triple<Boolean, Int, Int> {
        val perDay = config.perDay
        // A per-day table is used only when it has exactly seven entries, and any other size falls
        // back to the weekday defaults.
        if (perDay != null && perDay.size == 7) {
            // ISO day values run from Monday = 1 to Sunday = 7, so index 0 is Monday.
            val w = perDay[day.dayOfWeek.value - 1]
            // A day whose end is not after its start is treated as disabled, though its minutes
            // are still returned.
            return Triple(w.enabled && w.endMinutes > w.startMinutes, w.startMinutes, w.endMinutes)
        }
        val isWeekend = day.dayOfWeek == DayOfWeek.SATURDAY || day.dayOfWeek == DayOfWeek.SUNDAY
        val enabled = !isWeekend || config.includeWeekends
        return Triple(enabled, config.workStartMinutes, config.workEndMinutes)
    }

    internal fun startOfDay(instant: Instant, zone: ZoneId): ZonedDateTime =
        instant.atZone(zone).toLocalDate().atStartOfDay(zone)

    private fun isSameDay(a: Instant, b: Instant, zone: ZoneId): Boolean =
        a.atZone(zone).toLocalDate() == b.atZone(zone).toLocalDate()

    fun friendlyTimeZoneName(zone: ZoneId): String {
        val id = zone.id
        // An id with a region prefix keeps its last segment with spaces, so "America/New_York"
        // gives "New York time", while "UTC" gives "UTC time".
        return if (id.contains("/")) "${id.substringAfterLast("/").replace("_", " ")} time" else "$id time"
    }

    private fun dayLabel(instant: Instant, zone: ZoneId): String =
        instant.atZone(zone).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.US)

    private fun timeLabel(instant: Instant, zone: ZoneId, withMeridiem: Boolean): String {
        val time = instant.atZone(zone)
        // A 24-hour clock value is mapped to a 12-hour one, so hour 0 shows as 12 and hour 13 as
        // 1.
        val hour = (time.hour % 12).let { if (it == 0) 12 else it }
        val minute = time.minute.toString().padStart(2, '0')
        return if (withMeridiem) {
            "$hour:$minute${if (time.hour < 12) "am" else "pm"}"
        } else {
            "$hour:$minute"
        }
    }

    /**
     * Used only to compare two instants, never shown to the user.
     */
    private fun meridiem(instant: Instant, zone: ZoneId): String =
        if (instant.atZone(zone).hour < 12) "AM" else "PM"
}

/**
 * These file-level overloads are picked over the standard generic minOf and maxOf for Instant
 * arguments, and when the two values are equal both return the second.
 */
private fun minOf(a: Instant, b: Instant): Instant = if (a.isBefore(b)) a else b

private fun maxOf(a: Instant, b: Instant): Instant = if (a.isAfter(b)) a else b

/**
 * The result is negative when b is before a, and nanoseconds are ignored.
 */
private fun secondsBetween(a: Instant, b: Instant): Double = (b.epochSecond - a.epochSecond).toDouble()
