package app.garlerex.keyboard

import android.net.Uri
import androidx.work.testing.WorkManagerTestInitHelper
import app.garlerex.keyboard.testing.FakeAndroidKeyStore
import app.garlerex.keyboard.testing.Screens
import app.garlerex.keyboard.ui.AccountStore
import app.garlerex.keyboard.ui.MainActivity
import app.garlerex.keyboard.ui.OAuthSignIn
import app.garlerex.keyboard.ui.OnboardingPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test
    fun emailSignInSavesAValidAddressAndKeepsContinueOffForAnInvalidOne() {
        val app = RuntimeEnvironment.getApplication()
        FakeAndroidKeyStore.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        OnboardingPrefs.setSeenTrustScreen(app)
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        Screens.type(view, 0, "sam@")
        Screens.click(view, "Continue")
        assertNull(AccountStore.email(app))
        Screens.type(view, 0, "sam@example.com")
        Screens.click(view, "Continue")
        assertEquals("sam@example.com", AccountStore.email(app))
        assertTrue(OnboardingPrefs.hasStarted(app))
    }

    @Test
    fun aRedirectThatThisAppDidNotStartOrThatWasRefusedSignsInNothing() {
        val foreign = OAuthSignIn.handleRedirect(Uri.parse("app.garlerex.keyboard://oauth/callback?code=abc&state=google:forged"))
        assertTrue(foreign is OAuthSignIn.Result.Failure)
        val refused = OAuthSignIn.handleRedirect(Uri.parse("app.garlerex.keyboard://oauth/callback?error=access_denied&state=x"))
        assertTrue(refused is OAuthSignIn.Result.Failure)
    }
}
