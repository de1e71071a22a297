package app.garlerex.keyboard

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import app.garlerex.keyboard.data.calendar.AvailabilityCache
import app.garlerex.keyboard.data.calendar.CalendarAccounts
import app.garlerex.keyboard.domain.availability.TimeRange
import app.garlerex.keyboard.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** The device's calendar, holding the run's events: a device this host lacks. */
class EventsProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val cursor = MatrixCursor(projection ?: arrayOf())
        for (e in events) cursor.addRow(projection!!.map { col ->
            when (col) {
                CalendarContract.Instances.BEGIN -> e.start.toEpochMilli()
                CalendarContract.Instances.END -> e.end.toEpochMilli()
                CalendarContract.Instances.AVAILABILITY -> CalendarContract.Instances.AVAILABILITY_BUSY
                CalendarContract.Calendars.ACCOUNT_NAME -> "sam@example.com"
                else -> 0
            }
        })
        return cursor
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object { val events = mutableListOf<TimeRange>() }
}

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    @Test
    fun thePhoneCalendarContributesItsEventsAndDisconnectRemovesThem() {
        val zone = ZoneId.systemDefault()
        val tomorrow = LocalDate.now(zone).plusDays(1)
        val meeting = TimeRange(tomorrow.atTime(10, 0).atZone(zone).toInstant(), tomorrow.atTime(11, 0).atZone(zone).toInstant())
        EventsProvider.events += meeting
        Robolectric.setupContentProvider(EventsProvider::class.java, CalendarContract.AUTHORITY)
        val app = AppHarness(emptyList())
        shadowOf(app.app).grantPermissions(Manifest.permission.READ_CALENDAR)
        app.tap("Settings")
        app.tap("Use this phone's calendar")
        // The connect runs on a background thread; the section reloads when it is done.
        assertTrue(waitFor { "sam@example.com" in app.texts() })
        assertEquals(listOf(meeting), AvailabilityCache.load(app.app)!!.busy)

        app.tap("Disconnect")
        assertTrue(waitFor { "Use this phone's calendar" in app.texts() })
        assertTrue(!CalendarAccounts.deviceEnabled(app.app))
        assertNull(AvailabilityCache.load(app.app))
    }

    private fun waitFor(check: () -> Boolean): Boolean {
        repeat(50) { if (check()) return true; Thread.sleep(100) }
        return false
    }
}
