/*
 * Robolectric tests for onboarding: the question wizard with a picked document and a map pin,
 * encrypted vault and shared-bundle import, demo personas, the demo export, importer modes, decode
 * errors and the trust screen. They drive activities by clicking and typing on their decor views
 * through `Screens`. They answer document pickers with files written to the cache directory and
 * use a shadowed geocoder that only knows names put into its map. Results are checked in the
 * imported vault store, the preferences and the messages on screen, and one test then opens the
 * keyboard harness on the saved vault.
 */
package app.garlerex.keyboard

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import app.garlerex.keyboard.data.DemoPersona
import app.garlerex.keyboard.data.DemoPrefs
import app.garlerex.keyboard.data.DemoVaults
import app.garlerex.keyboard.data.FamilyShare
import app.garlerex.keyboard.data.ImportedVaultStore
import app.garlerex.keyboard.data.VaultCipher
import app.garlerex.keyboard.data.VaultFileStore
import app.garlerex.keyboard.data.VaultImporter
import app.garlerex.keyboard.data.VaultJson
import app.garlerex.keyboard.data.VaultSession
import app.garlerex.keyboard.model.VaultCategory
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.model.VaultPayload
import app.garlerex.keyboard.testing.FakeAndroidKeyStore
import app.garlerex.keyboard.testing.KeyboardHarness
import app.garlerex.keyboard.testing.Screens
import app.garlerex.keyboard.ui.MapsChooserActivity
import app.garlerex.keyboard.ui.OnboardingActivity
import app.garlerex.keyboard.ui.OnboardingPrefs
import app.garlerex.keyboard.ui.TrustScreenActivity
import app.garlerex.keyboard.ui.WizardActivity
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import standin.ProviderStandIn
import java.io.File
import java.util.Locale

/** The phone's geocoder, answering from the run's known places: a device service this host lacks. */
@Implements(Geocoder::class)
class PlacesGeocoder {
    companion object {
        /**
         * Place name mapped to latitude, longitude and feature name. It lives in the companion, so
         * entries stay for the rest of the run, because nothing here removes them.
         */
        val places = mutableMapOf<String, Triple<Double, Double, String>>()
        /**
         * Reports a geocoder as available, so the place search goes ahead instead of treating the
         * device as having none.
         */
        @JvmStatic @Implementation fun isPresent() = true
    }
    @Implementation
    fun getFromLocationName(name: String, max: Int): List<Address> =
        listOfNotNull(places[name]?.let { (lat, lng, label) -> Address(Locale.UK).apply { latitude = lat; longitude = lng; featureName = label } })
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlacesGeocoder::class])
class OnboardingTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        ProviderStandIn.install() // no network: the map card shows without its tile
    }

    private fun onboarding() = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()

    private fun file(name: String, bytes: ByteArray) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    /** Answers the open-document request [activity] made with [file]. */
    private fun pick(activity: Activity, file: File) {
        // Takes the open-document request the activity most recently started for a result and
        // answers it with RESULT_OK and the file's URI.
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Runs the UI work the result triggers so the picked file is on screen before the caller
        // checks it.
        Screens.settle()
    }

    @Test
    fun theWizardAnsweredWithADocumentAndAPlaceSavesAVaultTheKeyboardShows() {
        // These coordinates reappear in the maps link checked below as "?q=50.1,-5.5".
        PlacesGeocoder.places["Harbour Office"] = Triple(50.1, -5.5, "Harbour Office")
        val onboarding = onboarding()
        Screens.click(onboarding.window.decorView, "Answer a few questions")
        // The click only records a started intent, so the wizard is built by hand from that
        // intent.
        val wizard = Robolectric.buildActivity(WizardActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val view = wizard.window.decorView
        Screens.click(view, "Personal")
        Screens.type(view, 0, "Robin Vale")
        Screens.click(view, "Next")
        Screens.type(view, 0, "robin@example.org")
        Screens.click(view, "Next")
        Screens.click(view, "Next") // no address: left out
        Screens.click(view, "Pick a document")
        // The bytes begin with a PDF header; the screen is then expected to show the file's name.
        pick(wizard, file("insurance.pdf", "%PDF-1.4 cover".toByteArray()))
        assertTrue("insurance.pdf" in Screens.texts(view))
        Screens.click(view, "Next")

        Screens.click(view, "Drop a pin")
        val asked = shadowOf(wizard).nextStartedActivityForResult
        assertEquals(MapsChooserActivity::class.java.name, asked.intent.component?.className)
        // The pin request is started by the wizard for a result and opened here as its own
        // activity from the same intent.
        val maps = Robolectric.buildActivity(MapsChooserActivity::class.java, asked.intent).setup().get()
        Screens.type(maps.window.decorView, 0, "Nowhere at all")
        Screens.click(maps.window.decorView, "Search")
        // The no-match message does not appear at once, so the check is polled.
        assertTrue(waitFor { "No place found for that search." in Screens.texts(maps.window.decorView) })
        Screens.type(maps.window.decorView, 0, "Harbour Office")
        Screens.click(maps.window.decorView, "Search")
        assertTrue(waitFor { "Use this place" in Screens.texts(maps.window.decorView) })
        Screens.click(maps.window.decorView, "Use this place")
        // The two activities are built separately, so the result the chooser set is handed back to
        // the wizard by hand.
        shadowOf(wizard).receiveResult(asked.intent, shadowOf(maps).resultCode, shadowOf(maps).resultIntent)
        Screens.settle()
        Screens.click(view, "Next")
        Screens.click(view, "Save to my vault")

        assertTrue(wizard.isFinishing)
        val items = VaultJson.parseVault(ImportedVaultStore.load(app))
        // Labels come in the order the questions were answered, the place takes its feature name,
        // and the document keeps its file name without the extension.
        assertEquals(listOf("Full name", "Email", "Harbour Office", "insurance"), items.map { it.label })
        assertEquals("https://maps.google.com/?q=50.1,-5.5", items.single { it.kind == VaultKind.Location }.payload.mapsUrl)
        assertTrue(VaultFileStore.exists(app, "w-doc"))
        val kb = KeyboardHarness()
        kb.tap("Contact")
        kb.tap("Email")
        assertEquals("robin@example.org", kb.field.text.toString())
        kb.close()
        // This class has no @After, so the test closes the harness and locks the session itself.
        VaultSession.clear()
    }

    private fun importFile(view: View, activity: Activity, file: File, password: String) {
        // The password dialog only appears after a file has been picked.
        Screens.click(view, "Import an encrypted vault (.pcvault)")
        pick(activity, file)
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        Screens.type(dialog, 0, password)
        Screens.click(dialog, "Unlock")
    }

    @Test
    fun aSharedBundleImportsAsSharedWithYouAndAWrongPasswordImportsNothing() {
        val shared = listOf(VaultItem("wifi", "Wifi", VaultCategory.Snippet, VaultKind.Text, payload = VaultPayload(text = "hunter22")))
        // The bundle is encrypted with the given share code as its password; `!!` fails the test
        // if no bundle is built.
        val bundle = FamilyShare.buildBundle(app, shared, "K7Q-2PX")!!
        val activity = onboarding()
        val view = activity.window.decorView
        // Expands the section that holds the import and demo controls.
        Screens.click(view, "▸  Advanced & demo")
        importFile(view, activity, bundle, "WRONG")
        assertTrue("Wrong password (or the file is corrupt)." in Screens.texts(view))
        // A failed unlock leaves the stored vault empty.
        assertEquals(emptyList<VaultItem>(), VaultJson.parseVault(ImportedVaultStore.load(app)))

        importFile(view, activity, bundle, "K7Q-2PX")
        // With the right password a confirmation dialog opens before anything is stored, and it
        // offers the items as shared with you.
        val ask = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue("Shared with you" in Screens.texts(ask))
        Screens.click(ask, "Add")
        assertEquals(listOf("Wifi"), VaultJson.parseVault(ImportedVaultStore.load(app)).map { it.label })
        assertTrue("Added 1 item(s) ✓. Unlock to use them." in Screens.texts(view))
    }

    @Test
    fun aChosenPersonaIsStoredAndUnlockArmsTheKeyboard() {
        val activity = onboarding()
        val view = activity.window.decorView
        Screens.click(view, "▸  Advanced & demo")
        // The hollow circle marks an unselected persona; after the click the same row shows a
        // filled circle.
        Screens.click(view, "○ Professional")
        assertEquals(DemoPersona.Professional, DemoPrefs.persona(app))
        // Choosing a persona switches off the real vault.
        assertFalse(DemoPrefs.useRealVault(app))
        assertTrue("● Professional" in Screens.texts(view))
        Screens.click(view, "Unlock your vault")
        // Passes the biometric prompt the unlock button opened; the settle then lets the success
        // callback arm the session.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Screens.settle()
        assertTrue(VaultSession.token != null)
        assertTrue(Screens.texts(view).any { it.startsWith("Unlocked ✓. The keyboard can read your vault for") })
        VaultSession.clear()
    }

    @Test
    fun theDemoExportDecodesWithDemoToThePersonasItems() {
        DemoPrefs.setPersona(app, DemoPersona.SoleTrader)
        val activity = onboarding()
        val downloads = shadowOf(activity.contentResolver)
        val written = java.io.ByteArrayOutputStream()
        // The first row the downloads table hands out.
        downloads.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), written)
        var result = ""
        // The callback receives the status message that is checked next.
        activity.exportDemoPcv { result = it }
        assertEquals("Exported demo-vault.pcv to Downloads (password: demo).", result)
        val items = VaultJson.parseVault(VaultCipher.decrypt(written.toByteArray(), "demo"))
        // The Sole Trader persona exports the items of the B2C demo vault, in the same order.
        assertEquals(DemoVaults.B2C.map { it.label }, items.map { it.label })
    }

    @Test
    fun importerAddKeepsWhatIsThereAndReplaceStartsOver() {
        val a = VaultItem("a", "A", VaultCategory.Snippet, VaultKind.Text, payload = VaultPayload(text = "1"))
        val b = VaultItem("b", "B", VaultCategory.Snippet, VaultKind.Text, payload = VaultPayload(text = "2"))
        VaultImporter.apply(app, emptyList(), listOf(a), VaultImporter.Mode.Add)
        // The first list is what is already stored; Add keeps `a` and appends `b`.
        VaultImporter.apply(app, listOf(a), listOf(b), VaultImporter.Mode.Add)
        assertEquals(listOf("a", "b"), VaultJson.parseVault(ImportedVaultStore.load(app)).map { it.id })
        // Replace drops both stored items and keeps only the incoming one, so a single relabelled
        // item is left.
        VaultImporter.apply(app, listOf(a, b), listOf(b.copy(label = "B2")), VaultImporter.Mode.Replace)
        assertEquals(listOf("B2"), VaultJson.parseVault(ImportedVaultStore.load(app)).map { it.label })
        // An import leaves the session locked.
        assertFalse((VaultSession.token != null))
    }

    @Test
    fun decodeSaysWhatIsWrongWithAFile() {
        // Casts the result to Error, so a successful decode makes the cast throw and fails the
        // test.
        fun decode(bytes: ByteArray, password: String) =
            (FamilyShare.decode(app, Uri.fromFile(file("x.pcv", bytes)), password) as FamilyShare.Decoded.Error).message
        // A file that does not exist gives a message beginning with "Import failed:".
        assertTrue((FamilyShare.decode(app, Uri.fromFile(File(app.cacheDir, "missing.pcv")), "x") as FamilyShare.Decoded.Error).message.startsWith("Import failed:"))
        assertEquals("That's not a vault (.pcv) file.", decode("hello".toByteArray(), "x"))
        // Encrypted with "demo" and decoded with "demo!", so the password check fails rather than
        // the format check.
        assertEquals("Wrong password (or the file is corrupt).", decode(VaultCipher.encrypt(VaultJson.writeVault(DemoVaults.PRO), "demo"), "demo!"))
    }

    @Test
    fun theTrustScreensContinueMarksItSeen() {
        // Opening the trust screen with no intent shows its Continue button.
        val trust = Robolectric.buildActivity(TrustScreenActivity::class.java).setup().get()
        Screens.click(trust.window.decorView, "Continue")
        assertTrue(OnboardingPrefs.hasSeenTrustScreen(app))
        assertTrue(trust.isFinishing)
    }

    /**
     * Checks up to 50 times, 50 ms apart with a settle between, so it gives up after about 2.5
     * seconds.
     */
    private fun waitFor(check: () -> Boolean): Boolean {
        repeat(50) { if (check()) return true; Thread.sleep(50); Screens.settle() }
        return false
    }
}
