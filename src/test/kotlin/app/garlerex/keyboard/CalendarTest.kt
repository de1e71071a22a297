/*
 * Tests the calendar sources that feed AvailabilityCache: the device calendar, read through a
 * registered content provider, and a Google account connected through OAuth, whose busy times the
 * keyboard turns into text. EventsProvider answers calendar queries from a shared events list, so
 * a test fills that list before it registers the provider and connects. The Google tests route
 * consent through answerConsent, which reads the launched consent URL, gets a redirect from
 * ProviderStandIn and runs OAuthRedirectActivity until it finishes. The last test drives the
 * periodic refresh worker through the WorkManager test driver, then checks that a failing refresh
 * leaves the last cache in place.
 */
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
import app.garlerex.keyboard.data.VaultSession
import app.garlerex.keyboard.domain.availability.DayWindow
import app.garlerex.keyboard.testing.AppHarness
import app.garlerex.keyboard.testing.KeyboardHarness
import app.garlerex.keyboard.testing.Screens
import app.garlerex.keyboard.ui.OAuthRedirectActivity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.shadows.ShadowDialog
import standin.ProviderStandIn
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
    /**
     * Builds a cursor with exactly the requested columns and one row per stored event, whatever
     * the selection or sort. Every event is reported as busy, and any column it does not recognise
     * gets 0.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val cursor = MatrixCursor(projection ?: arrayOf())
        for (e in events) cursor.addRow(projection!!.map { col ->
            when (col) {
                CalendarContract.Instances.BEGIN -> e.start.toEpochMilli()
                CalendarContract.Instances.END -> e.end.toEpochMilli()
                CalendarContract.Instances.AVAILABILITY -> CalendarContract.Instances.AVAILABILITY_BUSY
                // Every row carries the same account name, which the settings section shows once
                // connected.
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

    /**
     * Shared by every instance and every test in the process, so events added in one test remain
     * in the list afterward.
     */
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
        // Registered under the calendar authority, so the app's calendar queries in this test
        // reach EventsProvider.
        Robolectric.setupContentProvider(EventsProvider::class.java, CalendarContract.AUTHORITY)
        val app = AppHarness(emptyList())
        app.tap("Settings")
        app.tap("Use this phone's calendar")
        val asked = shadowOf(app.activity).lastRequestedPermission
        // Answers the permission request with a denial, which must produce the notice instead of a
        // connection.
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Screens.settle()
        assertTrue("Without calendar access the phone calendar can't be read." in app.texts())
        // With the permission granted, the second tap goes straight to reading the calendar.
        shadowOf(app.app).grantPermissions(Manifest.permission.READ_CALENDAR)
        app.tap("Use this phone's calendar")
        // The connect runs on a background thread; the section reloads when it is done.
        assertTrue(waitFor { "sam@example.com" in app.texts() })
        // The one event comes back unchanged as the cache's only busy range.
        assertEquals(listOf(meeting), AvailabilityCache.load(app.app)!!.busy)

        app.tap("Disconnect")
        assertTrue(waitFor { "Use this phone's calendar" in app.texts() })
        assertTrue(!CalendarAccounts.deviceEnabled(app.app))
        // Disconnect also turns the device source off and deletes the cache.
        assertNull(AvailabilityCache.load(app.app))
    }

    @Test
    fun googleConnectsThroughTheRedirectAndTheKeyboardInsertsTheDaysFreeTimes() {
        System.setProperty("relay.oauth.google.clientId", "relay-test-client")
        ProviderStandIn.install()
        // The consent flow hands back this person, whose address is checked on the account line
        // after connecting.
        ProviderStandIn.person = ProviderStandIn.Person("Robin Vale", "robin@example.org")
        val zone = ZoneId.systemDefault()
        val tomorrow = LocalDate.now(zone).plusDays(1)
        // One meeting filling tomorrow from 9:00 to 15:00.
        val meeting = TimeRange(tomorrow.atTime(9, 0).atZone(zone).toInstant(), tomorrow.atTime(15, 0).atZone(zone).toInstant())
        ProviderStandIn.events += ProviderStandIn.Block(meeting.start, meeting.end)
        val app = AppHarness(emptyList())
        app.tap("Settings")
        // Every day bookable, so tomorrow counts whatever weekday it is; the day ends at 17:00.
        Screens.toggle(app.view, "Sat")
        Screens.toggle(app.view, "Sun")
        (0 until 7).forEach { app.tap("18:00")
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(17, 0); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
            Screens.settle() }
        // 540 and 1020 are minutes from midnight, 9:00 and 17:00, with all seven days enabled.
        assertEquals(List(7) { DayWindow(true, 540, 1020) }, CalendarAccounts.dayWindows(app.app))

        connectGoogle(app)
        assertEquals("robin@example.org", CalendarAccounts.connections(app.app).single().email)
        assertEquals(listOf(meeting), AvailabilityCache.load(app.app)!!.busy)

        VaultSession.arm()
        val kb = KeyboardHarness()
        kb.tap("Calendar")
        kb.tap("Tomorrow")
        // Busy until 15:00, then the 15-minute buffer, then free until the day's end at 17:00.
        assertEquals("Only one gap tomorrow: after 3:15pm.", kb.field.text.toString())
        // Ages the cache by seven hours so the keyboard treats it as stale and shows its warning
        // on the next Calendar tap.
        AvailabilityCache.load(app.app)!!.copy(updatedAt = Instant.now().minusSeconds(7 * 3600)).save(app.app)
        kb.tap("Calendar")
        assertTrue("Calendar not refreshed lately" in kb.texts())
        kb.close()
    }

    @Test
    fun theWorkerRefreshesOnItsScheduleAndAFailedFetchKeepsTheLastCache() {
        System.setProperty("relay.oauth.google.clientId", "relay-test-client")
        ProviderStandIn.install()
        val start = Instant.now().plusSeconds(86_400)
        ProviderStandIn.events += ProviderStandIn.Block(start, start.plusSeconds(3600))
        val app = AppHarness(emptyList())
        // Connecting directly, without the settings screen, still launches the consent activity
        // that answerConsent reads.
        CalendarAccounts.connect(app.app, "google")
        answerConsent(app)
        assertEquals(1, AvailabilityCache.load(app.app)!!.busy.size)

        ProviderStandIn.events += ProviderStandIn.Block(start.plusSeconds(7200), start.plusSeconds(9000))
        // The connect schedules a periodic job under this unique name, and exactly one is
        // expected.
        val work = WorkManager.getInstance(app.app).getWorkInfosForUniqueWork("relay-calendar-refresh-periodic").get().single()
        // Marks the job's constraints and period as met so the test driver runs it now instead of
        // waiting.
        WorkManagerTestInitHelper.getTestDriver(app.app)!!.apply { setAllConstraintsMet(work.id); setPeriodDelayMet(work.id) }
        // The second block, added after the first fetch, appears only if the worker fetched again.
        assertTrue(waitFor { AvailabilityCache.load(app.app)!!.busy.size == 2 })
        // The worker writes its status just after the cache; let that run finish first.
        Thread.sleep(500)

        // The provider no longer knows the stored token: the refresh fails and the cache stays.
        ProviderStandIn.install()
        // Installing ProviderStandIn again drops the stored token's grant, so this refresh fails.
        // The cache keeps both ranges and the status records the failure.
        CalendarAccounts.refreshBusy(app.app)
        assertEquals(2, AvailabilityCache.load(app.app)!!.busy.size)
        assertTrue(CalendarAccounts.status(app.app)!!.startsWith("Couldn't reach Google"))
    }

    /** Taps Settings' Google connect and answers the consent page through the redirect. */
    private fun connectGoogle(app: AppHarness) {
        app.tap("Connect Google Calendar")
        // The browser covers the app until the redirect brings it back.
        app.controller.pause().stop()
        answerConsent(app)
        app.controller.restart().start().resume()
        // The account line ends with the connected address once the app has resumed.
        assertTrue(app.texts().any { it.endsWith("· robin@example.org") })
    }

    private fun answerConsent(app: AppHarness) {
        // The connect started the consent activity; its data URL is handed to
        // ProviderStandIn.authorize, which returns the redirect.
        val redirect = ProviderStandIn.authorize(shadowOf(app.app).nextStartedActivity.data.toString())
        val done = Robolectric.buildActivity(OAuthRedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup().get()
        assertTrue(waitFor { shadowOf(Looper.getMainLooper()).idle(); done.isFinishing })
    }

    private fun waitFor(check: () -> Boolean): Boolean {
        // Polls up to 50 times, 100 ms apart. It does not settle the UI, so a caller that needs
        // the main looper idle must idle it inside check.
        repeat(50) { if (check()) return true; Thread.sleep(100) }
        return false
    }
}
