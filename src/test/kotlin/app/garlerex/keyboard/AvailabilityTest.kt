/*
 * Exercises availability from two sides: the keyboard keys that insert cached calendar and booking
 * text, and the engines that merge busy times, cut free blocks from day windows and a meeting
 * buffer, and fit bookable slots into business hours. The keyboard test must save both caches and
 * arm VaultSession before building the harness, because the keys read what is already stored. The
 * engine tests build instants from fixed local days, either in the system zone through at() or in
 * UTC, so each expected boundary can be checked to the minute.
 */
package app.garlerex.keyboard

import app.garlerex.keyboard.data.calendar.AvailabilityCache
import app.garlerex.keyboard.data.calendar.BookingsCache
import app.garlerex.keyboard.data.VaultSession
import app.garlerex.keyboard.domain.availability.AvailabilityConfig
import app.garlerex.keyboard.domain.availability.AvailabilityEngine
import app.garlerex.keyboard.domain.availability.BookableSlot
import app.garlerex.keyboard.domain.availability.BookingEngine
import app.garlerex.keyboard.domain.availability.BusinessHours
import app.garlerex.keyboard.domain.availability.DayWindow
import app.garlerex.keyboard.domain.availability.TimeRange
import app.garlerex.keyboard.ime.AvailabilityText
import app.garlerex.keyboard.ime.AvailabilityConfig as KeyboardAvailabilityConfig
import app.garlerex.keyboard.testing.FakeAndroidKeyStore
import app.garlerex.keyboard.testing.KeyboardHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class AvailabilityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val zone = ZoneId.systemDefault()
    /**
     * Turns a local day and clock time into an Instant in the system zone, so the test data and
     * the engines agree on where "tomorrow at 10" falls.
     */
    private fun at(day: LocalDate, h: Int, m: Int = 0): Instant = day.atTime(h, m).atZone(zone).toInstant()

    @Test
    fun theCalendarAndOpeningsKeysInsertTheCachedDayText() {
        FakeAndroidKeyStore.install()
        val tomorrow = LocalDate.now(zone).plusDays(1)
        // Coverage runs from the day before tomorrow to a week after it, so the requested day lies
        // inside the cached span.
        AvailabilityCache(
            updatedAt = Instant.now(),
            busy = listOf(TimeRange(at(tomorrow, 10), at(tomorrow, 12))),
            config = AvailabilityConfig(includeWeekends = true, timeZoneId = zone.id),
            sources = listOf("google"),
            coverageFrom = at(tomorrow.minusDays(1), 0),
            coverageTo = at(tomorrow.plusDays(7), 0),
        ).save(app)
        // One bookable slot tomorrow from 15:00 to 16:00 under the given business name, which the
        // openings text must later mention.
        BookingsCache(Instant.now(), "Riverside Physio", listOf(BookableSlot(at(tomorrow, 15), at(tomorrow, 16))), zone.id).save(app)
        VaultSession.arm()
        val kb = KeyboardHarness()
        kb.tap("Calendar")
        kb.tap("Tomorrow")
        val calendarText = kb.field.text.toString()
        assertTrue(calendarText, calendarText.isNotBlank())
        // Clears the field so the openings text is checked on its own, not appended to the
        // calendar text.
        kb.field.setText("")
        kb.tap("Openings")
        assertTrue("Riverside Physio" in kb.texts())
        kb.tap("Tomorrow")
        // The only opening starts at 15:00, so the inserted text is expected to carry a "3" for
        // it.
        assertTrue(kb.field.text.toString(), kb.field.text.contains("3"))
        kb.close()
        VaultSession.clear()
    }

    @Test
    fun busyTimesMergeAndTheBufferNarrowsFreeTime() {
        val day = LocalDate.of(2026, 12, 16)
        // The first two ranges overlap (10:00–11:00 and 10:30–12:00) and fold into 10:00–12:00,
        // while the 14:00 range stays separate.
        val merged = AvailabilityEngine.mergedBusy(listOf(
            TimeRange(at(day, 10), at(day, 11)), TimeRange(at(day, 10, 30), at(day, 12)), TimeRange(at(day, 14), at(day, 15)),
        ))
        assertEquals(listOf(TimeRange(at(day, 10), at(day, 12)), TimeRange(at(day, 14), at(day, 15))), merged)
        assertTrue(TimeRange(at(day, 9), at(day, 10)).overlaps(TimeRange(at(day, 9, 30), at(day, 11))))
        // Ranges that only touch at 10:00 do not count as overlapping, so back-to-back meetings do
        // not clash.
        assertTrue(!TimeRange(at(day, 9), at(day, 10)).overlaps(TimeRange(at(day, 10), at(day, 11))))
    }

    @Test
    fun freeTimeKeepsTheBufferAroundMeetingsAndFollowsTheDayWindows() {
        val utc = AvailabilityConfig(timeZoneId = "UTC")
        val day = LocalDate.of(2026, 12, 16) // a Wednesday
        fun utc(h: Int, m: Int = 0) = day.atTime(h, m).toInstant(java.time.ZoneOffset.UTC)
        val wholeDay = TimeRange(utc(0), utc(0).plusSeconds(86_400))
        val busy = listOf(TimeRange(utc(10), utc(11)), TimeRange(utc(13), utc(16)))
        // Worked case with the default 9:00 to 18:00 window and a 15-minute buffer: busy 10–11 and
        // 13–16 widen to 9:45–11:15 and 12:45–16:15, which leaves 9:00–9:45, 11:15–12:45 and after
        // 16:15.
        val text = AvailabilityEngine.availabilityText(busy, wholeDay, "tomorrow", utc)
        assertTrue(text, text.startsWith("Free tomorrow") && text.contains("9:00 to 9:45am, 11:15am to 12:45pm, after 4:15pm"))
        // Windows are in minutes from midnight (540 is 9:00, 1080 is 18:00). Only index 2 is
        // switched off, and that alone empties this day, so with Monday at index 0, index 2 is its
        // weekday.
        val wednesdayOff = utc.copy(perDay = List(7) { DayWindow(it != 2, 540, 1080) })
        assertTrue(AvailabilityEngine.freeBlocks(busy, wholeDay, wednesdayOff).isEmpty())
        assertTrue(AvailabilityEngine.availabilityText(busy, wholeDay, "tomorrow", wednesdayOff).startsWith("Slammed tomorrow"))
        // Seven days starting two days before the Wednesday, so Monday through Sunday; with the
        // default config only the five weekdays yield free blocks.
        val week = TimeRange(utc(0).minusSeconds(2 * 86_400), utc(0).plusSeconds(5 * 86_400))
        val days = AvailabilityEngine.freeBlocks(emptyList(), week, utc).map { it.start.atZone(java.time.ZoneOffset.UTC).dayOfWeek }.toSet()
        assertEquals(setOf(java.time.DayOfWeek.MONDAY, java.time.DayOfWeek.TUESDAY, java.time.DayOfWeek.WEDNESDAY, java.time.DayOfWeek.THURSDAY, java.time.DayOfWeek.FRIDAY), days)
        // London's clocks go forward on 29 March 2026; the day's window still opens at 9:00 there.
        val shift = LocalDate.of(2026, 3, 29).atStartOfDay(ZoneId.of("Europe/London"))
        val london = AvailabilityConfig(includeWeekends = true, timeZoneId = "Europe/London")
        // On the clocks-forward day the midnight-to-midnight range is only 23 hours long, yet the
        // single free block must still begin at 9:00 local time, not an hour off.
        assertEquals(shift.withHour(9).toInstant(), AvailabilityEngine.freeBlocks(emptyList(), TimeRange(shift.toInstant(), shift.plusDays(1).toInstant()), london).single().start)
        // The keyboard's own copy of the logic takes epoch seconds as doubles, and it must land on
        // the same 9:00 start.
        val keyboardDay = AvailabilityText.freeBlocks(emptyList(), shift.toEpochSecond().toDouble(), shift.plusDays(1).toEpochSecond().toDouble(),
            KeyboardAvailabilityConfig(includeWeekends = true, timeZoneIdentifier = "Europe/London"))
        assertEquals(shift.withHour(9).toEpochSecond().toDouble(), keyboardDay.single().startEpochSec, 0.0)
    }

    @Test
    fun slotsFitBusinessHoursAndKeepTheGapFromBookings() {
        val day = LocalDate.of(2026, 12, 16)
        // Every day key from 1 to 7 opens from 9:00 to 12:00 (540..720 minutes).
        val hours = BusinessHours((1..7).associateWith { listOf(540..720) })
        val slots = BookingEngine.computeSlots(
            hours, listOf(TimeRange(at(day, 10), at(day, 10, 30))), TimeRange(at(day, 0), at(day.plusDays(1), 0)), 60, 15, zoneId = zone,
        )
        assertTrue(slots.isNotEmpty())
        assertTrue(slots.all { !it.start.isBefore(at(day, 9)) && !it.end.isAfter(at(day, 12)) })
        // No slot may touch 9:45–10:45, which is the booking widened by the gap on both sides.
        assertTrue(slots.none { it.start.isBefore(at(day, 10, 45)) && it.end.isAfter(at(day, 9, 45)) })
        // The range opens at 9:10, so the 9:00 slot is lost and the later slots stay on the hour
        // instead of shifting to 9:10.
        val aligned = BookingEngine.computeSlots(hours, emptyList(), TimeRange(at(day, 9, 10), at(day, 12)), 60, zoneId = zone)
        assertEquals(listOf(at(day, 10), at(day, 11)), aligned.map { it.start })
        // Only key 1 has hours, so the Wednesday range yields no slots.
        val mondaysOnly = BusinessHours(mapOf(1 to listOf(540..720)))
        assertTrue(BookingEngine.computeSlots(mondaysOnly, emptyList(), TimeRange(at(day, 0), at(day.plusDays(1), 0)), 60, zoneId = zone).isEmpty())
    }
}
