/*
 * Starts MainActivity on Robolectric past onboarding, with a seeded vault. It then lets tests read
 * and tap text across every window the app opened since, through Screens.
 */
package app.garlerex.keyboard.testing

import android.app.Activity
import android.view.View
import androidx.work.testing.WorkManagerTestInitHelper
import app.garlerex.keyboard.data.VaultImporter
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.ui.AppUnlockPrefs
import app.garlerex.keyboard.ui.MainActivity
import app.garlerex.keyboard.ui.OnboardingPrefs
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The app past its first run, holding [vault], started from its launcher activity. */
class AppHarness(vault: List<VaultItem>, appUnlock: Boolean = false) {
    val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before earlier and controller, since Kotlin initializes in textual order. The keystore
     * and the test WorkManager must exist, and the prefs must be set, before the activity is set
     * up.
     */
    init {
        FakeAndroidKeyStore.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        OnboardingPrefs.setSeenTrustScreen(app)
        OnboardingPrefs.setStarted(app)
        OnboardingPrefs.setGuideCompleted(app)
        AppUnlockPrefs.setEnabled(app, appUnlock)
        // An empty vault imports nothing, so the store is left untouched.
        if (vault.isNotEmpty()) VaultImporter.apply(app, emptyList(), vault, VaultImporter.Mode.Add)
    }

    /** Windows an earlier test left open, which this app's taps and texts skip. */
    private val earlier = Screens.windows().toSet()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: Activity = controller.get()
    /**
     * Windows with no Compose root are dropped, since Screens can only read semantics.
     */
    private fun windows() = Screens.windows().filter { it !in earlier && Screens.root(it) != null }
    val view: View get() = activity.window.decorView

    /** What every window of the app shows, menus and dialogs included. */
    fun texts() = windows().flatMap { Screens.texts(it) }

    /** Taps [text] in the topmost window that shows it. */
    fun tap(text: String) = Screens.click(
        windows().lastOrNull { text in Screens.texts(it) } ?: error("no \"$text\" in ${texts()}"),
        text,
    )

    /** The newest dialog's window, e.g. the item editor. */
    fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView
}
