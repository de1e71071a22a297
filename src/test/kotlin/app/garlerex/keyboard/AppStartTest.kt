package app.garlerex.keyboard

import android.content.Intent
import app.garlerex.keyboard.testing.FakeAndroidKeyStore
import app.garlerex.keyboard.testing.KeyboardHarness
import app.garlerex.keyboard.testing.Screens
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * Starts the app as the launcher does (its MAIN/LAUNCHER intent) and walks the first run, printing
 * what each screen shows; then brings the keyboard up on a text field and prints it.
 * `mvn -B -q test -Dtest=AppStartTest#start`
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun start() {
        FakeAndroidKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        // No library manifest is merged here, so nothing starts WorkManager for the app.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .addCategory(Intent.CATEGORY_LAUNCHER)
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<android.app.Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        val view = activity.window.decorView
        fun show(stage: String): List<String> = Screens.texts(view).also { println("== $stage\n" + it.joinToString(" | ")) }

        assertTrue("Continue" in show("trust"))
        Screens.click(view, "Continue")
        assertTrue("Get started" in show("get started"))
        Screens.click(view, "  Just use it on this device")
        assertTrue("I'm set up" in show("guide"))
        Screens.click(view, "I'm set up")
        assertTrue("Relay is locked" in show("app unlock"))
        // A finger the sensor does not know keeps the shell hidden; the user's own opens it.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        assertTrue("Relay is locked" in Screens.texts(view))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        val shell = show("shell")
        assertTrue(listOf("Home", "Vault", "Sync", "Settings").all { it in shell })

        val kb = KeyboardHarness()
        println("== keyboard on a text field\n" + kb.texts().joinToString(" | "))
        kb.close()
    }
}
