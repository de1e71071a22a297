package app.garlerex.keyboard

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.work.testing.WorkManagerTestInitHelper
import app.garlerex.keyboard.testing.FakeAndroidKeyStore
import app.garlerex.keyboard.testing.Screens
import app.garlerex.keyboard.ui.AccountStore
import app.garlerex.keyboard.ui.MainActivity
import app.garlerex.keyboard.ui.OAuthRedirectActivity
import app.garlerex.keyboard.ui.OAuthSignIn
import app.garlerex.keyboard.ui.OnboardingPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.ProviderStandIn

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The sign-in code is given its client id through this system property.
        System.setProperty("relay.oauth.google.clientId", "relay-test-client")
        ProviderStandIn.install()
        FakeAndroidKeyStore.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Marks the trust screen as seen so MainActivity opens on Get Started.
        OnboardingPrefs.setSeenTrustScreen(app)
    }

    /** Taps "Continue with Google" on GetStarted and answers the consent page the app opened. */
    private fun consent(): String {
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // The leading spaces are part of the button's text and must match exactly.
        Screens.click(view, "  Continue with Google")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        return ProviderStandIn.authorize(opened.data.toString())
    }

    private fun deliver(redirect: String) {
        val activity = Robolectric.buildActivity(OAuthRedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup().get()
        // Idles the main looper up to 200 times, 20 ms apart, about 4 seconds, until the activity
        // finishes; the assert then fails if it never does.
        repeat(200) { if (!activity.isFinishing) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun googleSignInThroughTheRedirectSavesTheAccountAndMovesOnToTheGuide() {
        ProviderStandIn.person = ProviderStandIn.Person("Robin Vale", "robin@example.org")
        deliver(consent())
        assertEquals("robin@example.org", AccountStore.email(app))
        assertEquals("Robin Vale", AccountStore.name(app))
        assertTrue(OnboardingPrefs.hasStarted(app))
        // After sign-in the app starts MainActivity again.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        repeat(100) { if ("robin@example.org" !in ProviderStandIn.accounts) Thread.sleep(20) }
        assertEquals("google", ProviderStandIn.accounts["robin@example.org"]?.getString("provider"))
        // A new MainActivity no longer shows the Get started screen.
        assertFalse(Screens.texts(Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView).contains("Get started"))
    }

    @Test
    fun aRefusedCodeOrAForeignStateShowsTheFailureAndSignsInNothing() {
        // Swaps in a code the provider never issued, so the exchange is refused.
        deliver(consent().replace(Regex("code=[^&]+"), "code=guessed"))
        assertEquals("Sign-in failed: the provider refused the code.", ShadowToast.getTextOfLatestToast())
        val reused = consent()
        // The first delivery of this redirect signs in; sign-out then clears the account.
        deliver(reused)
        AccountStore.signOut(app)
        // Delivering the same redirect again is rejected because its state was already used, which
        // shows each state is good for one delivery only.
        deliver(reused)
        assertEquals("Sign-in failed: this sign-in was not started here.", ShadowToast.getTextOfLatestToast())
        // An error redirect with an unknown state gives a Failure result.
        val cancelled = OAuthSignIn.handleRedirect(Uri.parse("app.garlerex.keyboard://oauth/callback?error=access_denied&state=x"))
        assertTrue(cancelled is OAuthSignIn.Result.Failure)
        assertNull(AccountStore.email(app))
    }

    @Test
    fun aRefreshTokenTheProviderDoesNotKnowGivesNoAccessToken() {
        // A refresh token the provider never issued gives null rather than an access token.
        assertNull(OAuthSignIn.refreshAccessToken("https://oauth2.googleapis.com/token", "relay-test-client", null, "not-issued"))
    }

    @Test
    fun emailSignInSavesAValidAddressAndKeepsContinueOffForAnInvalidOne() {
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // "sam@" is not a valid address, so Continue saves nothing.
        Screens.type(view, 0, "sam@")
        Screens.click(view, "Continue")
        assertNull(AccountStore.email(app))
        Screens.type(view, 0, "sam@example.com")
        Screens.click(view, "Continue")
        assertEquals("sam@example.com", AccountStore.email(app))
        assertTrue(OnboardingPrefs.hasStarted(app))
    }

    @Test
    fun aSendThatFailsIsQueuedAndSentOnRetry() {
        // With the account service down, the sign-up cannot be sent and stays queued.
        ProviderStandIn.accountServiceUp = false
        AccountStore.save(app, "email", "Kit", "kit@example.net")
        // Waits about a second for the failed send to be recorded as pending.
        repeat(50) { Thread.sleep(20) }
        assertTrue(AccountStore.pendingCapture(app)!!.contains("kit@example.net"))
        ProviderStandIn.accountServiceUp = true
        AccountStore.retryPendingIfAny(app)
        // Waits up to about 2 seconds for the retry to clear the queue.
        repeat(100) { if (AccountStore.pendingCapture(app) != null) Thread.sleep(20) }
        assertNull(AccountStore.pendingCapture(app))
        assertEquals("Kit", ProviderStandIn.accounts["kit@example.net"]?.getString("name"))
    }

    @Test
    fun deletingTheAccountDropsASignUpStillQueued() {
        ProviderStandIn.accountServiceUp = false
        AccountStore.save(app, "email", "Kit", "kit@example.net")
        repeat(50) { Thread.sleep(20) }
        var done = false
        // The callback runs on the main looper, so the wait below idles it until `done` is set.
        AccountStore.deleteAccount(app, "kit@example.net") { done = true }
        repeat(100) { if (!done) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        // Deleting the account also drops the sign-up that was still queued.
        assertNull(AccountStore.pendingCapture(app))
    }
}
