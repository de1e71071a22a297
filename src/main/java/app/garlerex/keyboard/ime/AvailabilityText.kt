package app.garlerex.keyboard.ime

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import java.util.TimeZone

/**
 * Compute-and-format logic for the availability feature:
 * busy-interval merging, free-block computation and conversational time
 * phrasing. No Android, no I/O.
 *
 * All time representations are epoch seconds (Double).
 */
object AvailabilityText {

    // ------------------------------------------------------------------
    // Core algorithms
    // ------------------------------------------------------------------

    /**
     * Merge overlapping / adjacent busy intervals.
     *
     * Returns a list of non-overlapping [BusyInterval]s sorted by start time.
     * Intervals where [BusyInterval.endEpochSec] <= [BusyInterval.startEpochSec]
     * are discarded before merging.
     */
    fun mergedBusy(intervals: List<BusyInterval>): List<BusyInterval> {
        // Sorting is required because the merge loop only compares against the last merged
        // interval.
        val valid = intervals
            .filter { it.endEpochSec > it.startEpochSec }
            .sortedBy { it.startEpochSec }

        val merged = mutableListOf<BusyInterval>()
        for (iv in valid) {
            val last = merged.lastOrNull()
            // Using <= merges intervals that only touch. Example: 9:00–10:00 and 10:00–11:00
            // become 9:00–11:00.
            if (last != null && iv.startEpochSec <= last.endEpochSec) {
                // Extend end of the last merged interval
                val newEnd = maxOf(last.endEpochSec, iv.endEpochSec)
                // The replacement copies the first interval of each run, so any other fields keep
                // that interval's values.
                merged[merged.size - 1] = last.copy(endEpochSec = newEnd)
            } else {
                merged.add(iv)
            }
        }
        return merged
    }

    /**
     * Compute free blocks in [rangeStart, rangeEnd) after subtracting busy
     * intervals and respecting the working-hours window.
     *
     * @param busy         Busy intervals (may overlap; will be merged internally).
     * @param rangeStart   Start of the search window (epoch seconds).
     * @param rangeEnd     End of the search window (epoch seconds, exclusive).
     * @param cfg          Availability configuration.
     * @return List of [FreeBlock]s sorted by start time.
     */
    fun freeBlocks(
        busy: List<BusyInterval>,
        rangeStart: Double,
        rangeEnd: Double,
        cfg: AvailabilityConfig,
    ): List<FreeBlock> {
        val tz = cfg.zoneId
        val busyMerged = mergedBusy(busy)
        val out = mutableListOf<FreeBlock>()

        val rangeStartInst = instantOf(rangeStart)
        val rangeEndInst = instantOf(rangeEnd)

        // Days are walked in cfg.zoneId local dates, starting with the day containing rangeStart.
        var day: LocalDate = rangeStartInst.atZone(tz).toLocalDate()

        while (true) {
            val dayStartZdt: ZonedDateTime = day.atStartOfDay(tz)
            // Stops once a local day starts at or after the exclusive range end.
            if (dayStartZdt.toInstant().isBefore(rangeEndInst).not()) break

            val (includeDay, wsMinutes, weMinutes) = windowFor(day, cfg)
            if (includeDay) {
                val workStart: Instant = dayStartZdt.toLocalDateTime().plusMinutes(wsMinutes.toLong()).atZone(tz).toInstant()
                val workEnd: Instant = dayStartZdt.toLocalDateTime().plusMinutes(weMinutes.toLong()).atZone(tz).toInstant()
                val winStart: Instant = maxOf(workStart, rangeStartInst)
                val winEnd: Instant = minOf(workEnd, rangeEndInst)

                if (winStart.isBefore(winEnd)) {
                    var cursor: Instant = winStart
                    var cursorBusy = false
                    for (bi in busyMerged) {
                        val bStart = instantOf(bi.startEpochSec)
                        val bEnd = instantOf(bi.endEpochSec)
                        if (!bEnd.isAfter(winStart) || !bStart.isBefore(winEnd)) continue
                        // There is overlap with this busy interval
                        if (bStart.isAfter(cursor)) {
                            val gapEnd: Instant = minOf(bStart, winEnd)
                            // cursorBusy is false until the first overlapping meeting, so a gap
                            // starting at the window's opening gets no leading buffer; every later
                            // gap in the window does.
                            appendBlock(cursor, gapEnd, workEnd, cursorBusy, cfg, out)
                        }
                        // Busy intervals are merged and sorted, so the cursor only moves forward;
                        // if bEnd passes winEnd, the trailing gap below is skipped.
                        cursor = maxOf(cursor, bEnd)
                        cursorBusy = true
                    }
                    if (cursor.isBefore(winEnd)) {
                        appendBlock(cursor, winEnd, workEnd, cursorBusy, cfg, out)
                    }
                }
            }
            day = day.plusDays(1)
        }
        return out
    }

    /**
     * Apply buffer, filter by min-slot, and append a finished [FreeBlock] to
     * [into].
     */
    private fun appendBlock(
        start: Instant,
        end: Instant,
        workEnd: Instant,
        startsAfterMeeting: Boolean,
        cfg: AvailabilityConfig,
        into: MutableList<FreeBlock>,
    ) {
        val bufferSeconds = cfg.bufferMinutes * 60L
        // A block counts as running to close only if it reaches workEnd; a search range that stops
        // earlier still gets its end trimmed by the buffer and is not flagged runsToDayEnd.
        val reachesClose = !end.isBefore(workEnd)
        var s = start
        var e = end
        if (startsAfterMeeting) s = s.plusSeconds(bufferSeconds)
        if (!reachesClose) e = e.minusSeconds(bufferSeconds)
        // If the buffers exceed the gap, the duration is negative and the block is dropped
        // whenever minSlotMinutes is not negative. Example: buffer 10, min slot 30, gap
        // 10:00–11:00 between meetings becomes 10:10–10:50 (40 min), which is kept.
        val minDuration = Duration.between(s, e).seconds
        if (minDuration >= cfg.minSlotMinutes * 60L) {
            into.add(FreeBlock(epochOf(s), epochOf(e), reachesClose))
        }
    }

    // ------------------------------------------------------------------
    // Text formatter
    // ------------------------------------------------------------------

    /**
     * Convert a list of [FreeBlock]s to a conversational sentence.
     *
     * @param blocks      Pre-computed free blocks (already buffered).
     * @param rangeStart  Start of the query range (epoch seconds).
     * @param rangeEnd    End of the query range (epoch seconds, exclusive).
     * @param rangeLabel  Human label for the range, e.g. "today", "tomorrow".
     * @param cfg         Availability configuration.
     */
    fun text(
        blocks: List<FreeBlock>,
        rangeStart: Double,
        rangeEnd: Double,
        rangeLabel: String,
        cfg: AvailabilityConfig,
    ): String {
        val tz = cfg.zoneId
        val tzSpoken = friendlyTimeZoneName(tz)
        val rsInst = instantOf(rangeStart)
        // One second is taken off the exclusive end so a range ending at midnight stays on one
        // local day. Example: Mon 00:00 to Tue 00:00 is single-day, so phrases carry no weekday
        // prefix.
        val reInst = instantOf(rangeEnd).minusSeconds(1)
        val multiDay = !isSameLocalDay(rsInst, reInst, tz)

        if (blocks.isEmpty()) {
            return "Slammed $rangeLabel, no gaps of ${cfg.minSlotMinutes} minutes or more. Want another day?"
        }
        if (blocks.size == 1) {
            return "Only one gap $rangeLabel: ${phrase(blocks[0], cfg, multiDay)}."
        }
        // Summarising happens when there are too many blocks or free time exceeds 70% of the
        // working window. A single block was already handled above, so it is always listed.
        if (blocks.size > cfg.maxListedBlocks || opennessFraction(blocks, rangeStart, rangeEnd, cfg) > 0.7) {
            return summarised(blocks, rangeLabel, cfg)
        }
        val listed = blocks.joinToString(", ") { phrase(it, cfg, multiDay) }
        return "Free $rangeLabel ($tzSpoken): $listed. Any of those work?"
    }

    /**
     * Convenience wrapper that computes free blocks and formats them in one step.
     */
    fun availabilityText(
        busy: List<BusyInterval>,
        rangeStart: Double,
        rangeEnd: Double,
        rangeLabel: String,
        cfg: AvailabilityConfig,
    ): String {
        val blocks = freeBlocks(busy, rangeStart, rangeEnd, cfg)
        return text(blocks, rangeStart, rangeEnd, rangeLabel, cfg)
    }

    // ------------------------------------------------------------------
    // Day-lookup helpers
    // ------------------------------------------------------------------

    /**
     * Human-readable label for a relative day offset, e.g. 0→"today",
     * 1→"tomorrow", 2–6→"on Friday", 7+ → "on Sunday 17 May".
     */
    fun dayLabelFor(dayOffset: Int, nowEpochSec: Double, zone: ZoneId): String {
        val targetDay = instantOf(nowEpochSec).atZone(zone).toLocalDate().plusDays(dayOffset.toLong())
        return when {
            dayOffset == 0 -> "today"
            dayOffset == 1 -> "tomorrow"
            // Offsets below 0 or above 6 fall to the date form.
            dayOffset in 2..6 -> "on ${targetDay.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)}"
            else -> "on ${targetDay.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)} " +
                "${targetDay.dayOfMonth} ${targetDay.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH)}"
        }
    }

    /**
     * Spoken availability for a single day.
     *
     * @param busy    Busy intervals for the target day(s).
     * @param dayOffset 0 = today, 1 = tomorrow, etc.
     * @param nowEpochSec  Current epoch seconds (used to resolve "today").
     * @param cfg     Availability configuration.
     */
    fun dayText(
        busy: List<BusyInterval>,
        dayOffset: Int,
        nowEpochSec: Double,
        cfg: AvailabilityConfig,
    ): String {
        val tz = cfg.zoneId
        val day = instantOf(nowEpochSec).atZone(tz).toLocalDate().plusDays(dayOffset.toLong())
        val start = day.atStartOfDay(tz).toInstant()
        val end = day.atStartOfDay(tz).plusDays(1).toInstant()
        // For "today", start from now rather than midnight.
        val startEpoch = if (dayOffset == 0) nowEpochSec else epochOf(start)
        val endEpoch = epochOf(end)
        val label = dayLabelFor(dayOffset, nowEpochSec, tz)
        return availabilityText(busy, startEpoch, endEpoch, label, cfg)
    }

    /**
     * Does the coverage window contain the range [rangeStart, rangeEnd)?
     *
     * @param rangeStart / rangeEnd  The range the user asked about.
     * @param coverageFrom / coverageTo  The covered range. If either is null,
     *   the Monday-to-Monday week containing updatedAt is used instead.
     * @param updatedAt   When this coverage was captured (used only for the
     *   fallback path).
     * @param zone        Time zone.
     */
    fun covers(
        rangeStart: Double,
        rangeEnd: Double,
        coverageFrom: Double?,
        coverageTo: Double?,
        updatedAt: Double,
        zone: ZoneId,
    ): Boolean {
        if (coverageFrom != null && coverageTo != null) {
            // Both bounds are needed to use explicit coverage; containment is inclusive at both
            // ends.
            return rangeStart >= coverageFrom && rangeEnd <= coverageTo
        }
        // Fallback: the week Mon-Sun containing updatedAt, in zone.
        val day = instantOf(updatedAt).atZone(zone).toLocalDate()
        // with(MONDAY) stays in the same ISO week, so Tuesday through Sunday move back. Example:
        // Sunday maps to the previous day-six Monday, and the window ends at the next Monday's
        // midnight.
        val monday = day.with(DayOfWeek.MONDAY)
        val weekStart = epochOf(monday.atStartOfDay(zone).toInstant())
        val weekEnd = epochOf(monday.atStartOfDay(zone).plusDays(7).toInstant())
        return rangeStart >= weekStart && rangeEnd <= weekEnd
    }

    /**
     * Like [dayText], but returns null when the coverage (see [covers]) does
     * not contain the requested day.
     */
    fun dayTextIfCovered(
        busy: List<BusyInterval>,
        dayOffset: Int,
        nowEpochSec: Double,
        cfg: AvailabilityConfig,
        coverageFrom: Double?,
        coverageTo: Double?,
        updatedAt: Double,
    ): String? {
        val tz = cfg.zoneId
        val day = instantOf(nowEpochSec).atZone(tz).toLocalDate().plusDays(dayOffset.toLong())
        val start = day.atStartOfDay(tz).toInstant()
        val end = day.atStartOfDay(tz).plusDays(1).toInstant()
        // This must match the range that dayText builds, so the coverage check tests the same span
        // that gets formatted.
        val startEpoch = if (dayOffset == 0) nowEpochSec else epochOf(start)
        val endEpoch = epochOf(end)
        return if (covers(startEpoch, endEpoch, coverageFrom, coverageTo, updatedAt, tz)) {
            dayText(busy, dayOffset, nowEpochSec, cfg)
        } else {
            null
        }
    }

    /**
     * Spoken availability for the remainder of the current week (now → Monday
     * + 7 days).
     */
    fun thisWeekText(
        busy: List<BusyInterval>,
        nowEpochSec: Double,
        cfg: AvailabilityConfig,
    ): String {
        val tz = cfg.zoneId
        val today = instantOf(nowEpochSec).atZone(tz).toLocalDate()
        // On a Sunday this range covers only the rest of that Sunday.
        val monday = today.with(DayOfWeek.MONDAY)
        val weekEnd = epochOf(monday.atStartOfDay(tz).plusDays(7).toInstant())
        return availabilityText(busy, nowEpochSec, weekEnd, "this week", cfg)
    }

    // ------------------------------------------------------------------
    // phrase
    // ------------------------------------------------------------------

    internal fun phrase(block: FreeBlock, cfg: AvailabilityConfig, includeDay: Boolean): String {
        val tz = cfg.zoneId
        val dayPrefix = if (includeDay) "${dayLabel(block.startEpochSec, tz)} " else ""
        // A block that reaches close is phrased open-ended, e.g. "after 4:00pm".
        if (block.runsToDayEnd) {
            return "${dayPrefix}after ${timeLabel(block.startEpochSec, tz, withMeridiem = true)}"
        }
        // The start time's am/pm is dropped when both ends share it. Examples: "2:00 to 3:30pm"
        // and "11:00am to 1:00pm".
        val sameMeridiem = meridiem(block.startEpochSec, tz) == meridiem(block.endEpochSec, tz)
        val left = timeLabel(block.startEpochSec, tz, withMeridiem = !sameMeridiem)
        val right = timeLabel(block.endEpochSec, tz, withMeridiem = true)
        return "$dayPrefix$left to $right"
    }

    // ------------------------------------------------------------------
    // summarised
    // ------------------------------------------------------------------

    private fun summarised(blocks: List<FreeBlock>, rangeLabel: String, cfg: AvailabilityConfig): String {
        val tz = cfg.zoneId
        // Group blocks by local date.
        val byDay = linkedMapOf<LocalDate, MutableList<FreeBlock>>()
        for (b in blocks) {
            val day = instantOf(b.startEpochSec).atZone(tz).toLocalDate()
            byDay.getOrPut(day) { mutableListOf() }.add(b)
        }

        var morningFree = 0.0
        var morningAvail = 0.0
        var afternoonFree = 0.0
        var afternoonAvail = 0.0
        for ((day, dayBlocks) in byDay) {
            // includeDay is ignored here; blocks only come from included days.
            val (_, ws, we) = windowFor(day, cfg)
            val ds = day.atStartOfDay(tz)
            // Mornings end and afternoons begin at 1pm.
            val split = epochOf(ds.toLocalDateTime().plusMinutes(13 * 60L).atZone(tz).toInstant())
            val workStart = epochOf(ds.toLocalDateTime().plusMinutes(ws.toLong()).atZone(tz).toInstant())
            val workEnd = epochOf(ds.toLocalDateTime().plusMinutes(we.toLong()).atZone(tz).toInstant())
            // If work starts after 1pm, morning contributes nothing. Likewise, afternoon
            // contributes nothing if work ends before 1pm.
            morningAvail += maxOf(0.0, split - workStart)
            afternoonAvail += maxOf(0.0, workEnd - split)
            for (b in dayBlocks) {
                // Each block counts only its overlap with that half of the working window.
                morningFree += maxOf(0.0, minOf(b.endEpochSec, split) - maxOf(b.startEpochSec, workStart))
                afternoonFree += maxOf(0.0, minOf(b.endEpochSec, workEnd) - maxOf(b.startEpochSec, split))
            }
        }

        // A half counts as open when more than 60% of its working time is free across all days
        // with blocks.
        val morningOpen = morningAvail > 0 && morningFree / morningAvail > 0.6
        val afternoonOpen = afternoonAvail > 0 && afternoonFree / afternoonAvail > 0.6
        val shape = when {
            morningOpen && afternoonOpen -> "most mornings and afternoons are free"
            morningOpen -> "mornings are mostly clear"
            afternoonOpen -> "afternoons are mostly clear"
            else -> "plenty of gaps most days"
        }
        return "Pretty open $rangeLabel, $shape. Name a time and it'll likely work."
    }

    // ------------------------------------------------------------------
    // opennessFraction
    // ------------------------------------------------------------------

    fun opennessFraction(
        blocks: List<FreeBlock>,
        rangeStart: Double,
        rangeEnd: Double,
        cfg: AvailabilityConfig,
    ): Double {
        val tz = cfg.zoneId
        val rangeEndInst = instantOf(rangeEnd)
        var window = 0.0
        var freeSec = 0.0
        var day: LocalDate = instantOf(rangeStart).atZone(tz).toLocalDate()
        while (day.atStartOfDay(tz).toInstant().isBefore(rangeEndInst)) {
            val (includeDay, ws, we) = windowFor(day, cfg)
            // The window counts each touched day's full working hours, not clipped to the range.
            // Buffered free time from a range starting at now is therefore measured against whole
            // days.
            if (includeDay) window += 60.0 * (we - ws)
            day = day.plusDays(1)
        }
        // This guards the division when no day in the range is included.
        if (window <= 0) return 0.0
        for (b in blocks) {
            freeSec += b.endEpochSec - b.startEpochSec
        }
        return freeSec / window
    }

    // ------------------------------------------------------------------
    // Window helper
    // ------------------------------------------------------------------

    /**
     * Returns (includeDay, startMinutes, endMinutes) for a given day.
     *
     * When [AvailabilityConfig.perDay] is set and has exactly 7 entries,
     * the day-of-week window is used. Otherwise falls back to the flat
     * start/end-minutes + weekend-inclusion rule.
     */
    internal fun windowFor(day: LocalDate, cfg: AvailabilityConfig): Triple<Boolean, Int, Int> {
        val perDay = cfg.perDay
        // Any other size falls back to the flat rule. Index 0 is Monday because DayOfWeek values
        // run 1..7 from Monday.
        if (perDay != null && perDay.size == 7) {
            val dow: DayOfWeek = day.dayOfWeek // Mon=1..Sun=7
            val day1Based = dow.value // 1..7
            val entry = perDay[day1Based - 1]
            // An enabled entry whose end is not after its start is treated as a day off.
            val include = entry.enabled && entry.endMinutes > entry.startMinutes
            return Triple(include, entry.startMinutes, entry.endMinutes)
        }
        val isWeekend = day.dayOfWeek == DayOfWeek.SATURDAY || day.dayOfWeek == DayOfWeek.SUNDAY
        // Weekends are excluded unless includeWeekends is set. Weekdays always use the flat
        // start/end minutes.
        val include = !isWeekend || cfg.includeWeekends
        return Triple(include, cfg.workStartMinutes, cfg.workEndMinutes)
    }

    // ------------------------------------------------------------------
    // Helpers — time zone name + formatters
    // ------------------------------------------------------------------

    /** Spoken timezone name: "London time", "New York time", etc. */
    fun friendlyTimeZoneName(zone: ZoneId): String {
        val id = zone.id
        if (id.contains("/")) {
            // "Europe/London" gives "London time"; "America/New_York" gives "New York time".
            val city = id.substringAfterLast("/").replace("_", " ")
            return "$city time"
        }
        // Fallback: use the abbreviation e.g. "BST"
        val tz = TimeZone.getTimeZone(zone)
        // IDs without a region use the short standard-time name; the false argument means daylight
        // saving is not reflected.
        return "${tz.getDisplayName(false, TimeZone.SHORT, Locale.ENGLISH)} time"
    }

    private fun dayLabel(epochSec: Double, zone: ZoneId): String {
        val zdt = instantOf(epochSec).atZone(zone)
        return zdt.format(DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH))
    }

    private fun timeLabel(epochSec: Double, zone: ZoneId, withMeridiem: Boolean): String {
        val zdt = instantOf(epochSec).atZone(zone)
        // "h" has no leading zero, giving "9:05am" rather than "09:05AM" after lowercasing.
        val pattern = if (withMeridiem) "h:mma" else "h:mm"
        val raw = zdt.format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH))
        // Lowercase the meridiem: "12:00pm", "2:00pm"
        return raw.lowercase(Locale.ENGLISH)
    }

    private fun meridiem(epochSec: Double, zone: ZoneId): String {
        val zdt = instantOf(epochSec).atZone(zone)
        return zdt.format(DateTimeFormatter.ofPattern("a", Locale.ENGLISH))
    }

    private fun isSameLocalDay(a: Instant, b: Instant, zone: ZoneId): Boolean =
        a.atZone(zone).toLocalDate() == b.atZone(zone).toLocalDate()

    // ------------------------------------------------------------------
    // Epoch ↔ Instant helpers
    // ------------------------------------------------------------------

    internal fun instantOf(epochSec: Double): Instant =
        Instant.ofEpochMilli(Math.round(epochSec * 1000.0))

    /**
     * Values round-trip at millisecond precision; instantOf rounds to the nearest millisecond.
     */
    internal fun epochOf(instant: Instant): Double =
        instant.toEpochMilli().toDouble() / 1000.0
}
