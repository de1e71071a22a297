/*
 * Robolectric tests for the app's settings screen, opened through the app harness with an empty
 * vault. Each test taps or toggles a control by its label and then reads the matching preference
 * store to check that the change took effect. The second test covers the biometric prompts that
 * guard turning the unlock settings off, including what happens when the prompt fails and when
 * Android 10 asks for a strong biometric alone.
 */
package app.garlerex.keyboard

import android.os.Build
import app.garlerex.keyboard.testing.AppHarness
import app.garlerex.keyboard.testing.Screens
import app.garlerex.keyboard.ui.AccountStore
import app.garlerex.keyboard.ui.AppUnlockPrefs
import app.garlerex.keyboard.ui.AutoLockPrefs
import app.garlerex.keyboard.ui.KeyboardFeedbackPrefs
import app.garlerex.keyboard.ui.SensitiveWindowPrefs
import app.garlerex.keyboard.ui.theme.AppearancePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun vaultKeyboardAppearanceAndAccountSettingsChangeWhatTheCodeReads() {
        val app = AppHarness(emptyList())
        // Saves an account first so the Sign out control has an account to remove.
        AccountStore.save(app.app, "email", "Sam", "sam@example.com")
        app.tap("Settings")
        app.tap("4 hr")
        // The "4 hr" choice is stored as 240 minutes.
        assertEquals(240, AutoLockPrefs.minutes(app.app))
        // Key sounds start on; the toggle turns them off.
        Screens.toggle(app.view, "Key sounds")
        assertFalse(KeyboardFeedbackPrefs.keySoundsEnabled(app.app))
        app.tap("Sign out")
        assertNull(AccountStore.email(app.app))
        app.tap("Dark")
        assertEquals("dark", AppearancePrefs.mode(app.app))
    }

    @Test
    fun turningAppUnlockOffAsksForTheBiometricAndAFailureLeavesItOn() {
        val app = AppHarness(emptyList(), appUnlock = true)
        // App unlock is on, so the app asks for a biometric before it opens; this passes it.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        app.tap("Settings")
        Screens.toggle(app.view, "Unlock to open Relay")
        // Code 7 with a lockout message fails the prompt, so app unlock stays on.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts")
        Screens.settle()
        assertTrue(AppUnlockPrefs.enabled(app.app))
        Screens.toggle(app.view, "Unlock to open Relay")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Screens.settle()
        assertFalse(AppUnlockPrefs.enabled(app.app))
        // Android 10 asks for a strong biometric alone.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        // `try`/`finally` puts SDK_INT back even if the toggle throws, so later tests do not run
        // as Android 10.
        try {
            Screens.toggle(app.view, "Unlock for sensitive items")
            Screens.settle()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Screens.settle()
        // The prompt opened under SDK 29 is passed after the version is restored, and the setting
        // turns off.
        assertFalse(SensitiveWindowPrefs.enabled(app.app))
    }
}
