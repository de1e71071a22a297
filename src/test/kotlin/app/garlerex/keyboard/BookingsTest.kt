/*
 * Walks each booking service from the settings screen through connect, choice of business or
 * service, and refresh, then checks that the keyboard's openings key inserts the expected times.
 * setUp gives ProviderStandIn one business open from 9:00 to 12:00 every day with hour slots and
 * tomorrow's 10:00 already booked, so every connected service must yield the 9:00 and 11:00
 * openings. The OAuth services go through consent(), which follows the browser hand-off and the
 * redirect activity; the key-based service takes a typed key instead. waitFor polls because
 * connects and refreshes finish off the main thread.
 */
package app.garlerex.keyboard

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.garlerex.keyboard.data.VaultSession
import app.garlerex.keyboard.data.calendar.BookingsCache
import app.garlerex.keyboard.data.calendar.ClinikoAccount
import app.garlerex.keyboard.testing.AppHarness
import app.garlerex.keyboard.testing.FakeAndroidKeyStore
import app.garlerex.keyboard.testing.KeyboardHarness
import app.garlerex.keyboard.testing.Screens
import app.garlerex.keyboard.ui.OAuthRedirectActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ProviderStandIn
import java.security.Security
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/** Each service with a made-up diary: open 9:00-12:00 every day, hour slots, tomorrow's 10:00 booked. */
@RunWith(RobolectricTestRunner::class)
class BookingsTest {
    @Before
    fun setUp() {
        // Client ids come from system properties, and consent() later checks for this same value
        // in the consent URL.
        System.setProperty("relay.oauth.microsoft.clientId", "relay-test-client")
        System.setProperty("relay.oauth.zoho.clientId", "relay-test-client")
        ProviderStandIn.install()
        ProviderStandIn.business = ProviderStandIn.Business("Riverside Physio", LocalTime.of(9, 0), LocalTime.of(12, 0), 60, DayOfWeek.values().toSet())
        val zone = ZoneId.systemDefault()
        val tomorrow = LocalDate.now(zone).plusDays(1)
        // The one booking fills tomorrow from 10:00 to 11:00, which removes that slot from the
        // three-hour day.
        ProviderStandIn.bookings += ProviderStandIn.Block(tomorrow.atTime(10, 0).atZone(zone).toInstant(), tomorrow.atTime(11, 0).atZone(zone).toInstant())
    }

    private fun consent(app: AppHarness, connect: String) {
        app.tap(connect)
        // The browser covers the app until the redirect brings it back.
        app.controller.pause().stop()
        // The connect tap started an activity whose data is the consent URL; reading it here is
        // how the test sees what the browser would load.
        val consentPage = shadowOf(app.app).nextStartedActivity.data!!
        assertEquals("relay-test-client", consentPage.getQueryParameter("client_id"))
        // ProviderStandIn.authorize answers that URL with the redirect the app would receive after
        // consent.
        val redirect = ProviderStandIn.authorize(consentPage.toString())
        val done = Robolectric.buildActivity(OAuthRedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup().get()
        // The redirect activity finishes once its work completes; idling the main looper on each
        // poll lets its posted work run.
        assertTrue(waitFor { shadowOf(Looper.getMainLooper()).idle(); done.isFinishing })
        app.controller.restart().start().resume()
    }

    /** The openings key's business name, and tomorrow's openings inserted into the field. */
    private fun tomorrowsOpenings(business: String): String {
        // The keyboard only offers these keys once VaultSession is armed.
        VaultSession.arm()
        val kb = KeyboardHarness()
        kb.tap("Openings")
        assertTrue(kb.texts().toString(), business in kb.texts())
        kb.tap("Tomorrow")
        return kb.field.text.toString().also { kb.close() }
    }

    @Test
    fun microsoftBookingsConnectsChoosesItsOnlyBusinessAndTheKeyInsertsTheOpenings() {
        val app = AppHarness(emptyList())
        app.tap("Settings")
        consent(app, "Connect Microsoft Bookings")
        app.tap("Refresh Bookings")
        // The account line joins the business name and the signed-in address, so it appears only
        // after the refresh has stored both.
        assertTrue(waitFor { "Riverside Physio · sam@example.com" in app.texts() })
        assertTrue(tomorrowsOpenings("Riverside Physio").contains(": 9:00am, 11:00am."))

        // After disconnect, the openings key must fall back to the not-connected notice.
        app.tap("Disconnect")
        VaultSession.arm()
        val kb = KeyboardHarness()
        kb.tap("Openings")
        assertTrue("Nothing connected yet. Connect one in the Relay app's settings." in kb.texts())
        kb.close()
    }

    @Test
    fun clinikoRefusesAKeyItDoesNotKnowAndConnectsWithAKnownOne() {
        // Registers the one key that ProviderStandIn will accept; any other typed key is refused.
        ProviderStandIn.clinikoKeys += "k3y-au1"
        val app = AppHarness(emptyList())
        VaultSession.arm()
        val kb = KeyboardHarness()
        kb.tap("Openings")
        assertTrue("Nothing connected yet. Connect one in the Relay app's settings." in kb.texts())
        kb.close()

        app.tap("Settings")
        Screens.type(app.view, 0, "wrong-au1")
        app.tap("Connect Cliniko")
        assertTrue(waitFor { app.texts().any { it.startsWith("Cliniko didn't accept that key.") } })
        // A refused key leaves ClinikoAccount unconnected.
        assertFalse(ClinikoAccount.connected(app.app))

        Screens.type(app.view, 0, "k3y-au1")
        app.tap("Connect Cliniko")
        assertTrue(waitFor { "Consultation · 60 min" in app.texts() })
        assertTrue(tomorrowsOpenings("Riverside Physio (Cliniko)").contains(": 9:00am, 11:00am."))
    }

    @Test
    fun withoutTheKeystoreAClinikoKeyIsKeptNowhere() {
        ProviderStandIn.clinikoKeys += "k3y-au1"
        val app = RuntimeEnvironment.getApplication()
        // Removing the keystore provider makes it impossible to store the key; the finally block
        // reinstalls FakeAndroidKeyStore so later tests still have a keystore.
        Security.removeProvider("AndroidKeyStore")
        try { ClinikoAccount.connect(app, "k3y-au1") } finally { FakeAndroidKeyStore.install() }
        // The connect must not report success when the key could not be stored.
        assertFalse(ClinikoAccount.connected(app))
        // The store once fell back to this plain file.
        assertTrue(app.getSharedPreferences("relay_oauth_secure_plain", 0).all.isEmpty())
    }

    @Test
    fun zohoConnectsThenAServiceIsChosenAndItsSlotsRefresh() {
        val app = AppHarness(emptyList())
        app.tap("Settings")
        consent(app, "Connect Zoho")
        app.tap("Choose a service")
        assertTrue(waitFor { "Riverside Physio" in app.texts() })
        app.tap("Riverside Physio")
        // Picking the service triggers a slot refresh, and a saved BookingsCache marks that the
        // refresh is done.
        assertTrue(waitFor { BookingsCache.load(app.app) != null })
        assertEquals("Riverside Physio · 60 min", app.texts().first { it.endsWith("min") && it.startsWith("Riverside") })
        assertTrue(tomorrowsOpenings("Riverside Physio").contains(": 9:00am, 11:00am."))
    }

    private fun waitFor(check: () -> Boolean): Boolean {
        // Up to 50 checks 100 ms apart, about five seconds in all, with Screens.settle between
        // tries so pending UI work runs before the next check.
        repeat(50) { if (check()) return true; Thread.sleep(100); Screens.settle() }
        return false
    }
}
