/*
 * Robolectric tests that drive the keyboard through a test harness over a four-item vault imported
 * before each test. Each test either arms the session to unlock the vault or leaves it locked,
 * then taps tiles by their shown text and checks the harness's field or the started intent. Each
 * test stores its harness in the shared `kb` property so the teardown can close it and lock the
 * session again. The tests cover inserting, search, pasting a group, the locked state, password
 * fields and the free weekly send cap.
 */
package app.garlerex.keyboard

import android.content.Intent
import app.garlerex.keyboard.data.VaultImporter
import app.garlerex.keyboard.data.VaultSession
import app.garlerex.keyboard.domain.DeviceEntitlements
import app.garlerex.keyboard.ime.BiometricAuthActivity
import app.garlerex.keyboard.model.VaultCategory
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.model.VaultPayload
import app.garlerex.keyboard.testing.FakeAndroidKeyStore
import app.garlerex.keyboard.testing.KeyboardHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Nullable because a test may fail before building a harness. Inside `val kb =
     * KeyboardHarness().also { kb = it }` the local is not yet in scope, so `kb = it` assigns this
     * property.
     */
    private var kb: KeyboardHarness? = null

    private fun text(id: String, label: String, category: VaultCategory, value: String, group: String? = null) =
        VaultItem(id, label, category, VaultKind.Text, payload = VaultPayload(text = value), group = group)

    private val vault = listOf(
        text("email", "Work email", VaultCategory.Contact, "sam@example.com"),
        text("phone", "Mobile", VaultCategory.Contact, "+44 7700 900123"),
        text("street", "Street", VaultCategory.Address, "1 High St", group = "Home"),
        text("city", "City", VaultCategory.Address, "Leeds", group = "Home"),
    )

    @Before
    fun importVault() {
        FakeAndroidKeyStore.install()
        // Adds the items with nothing already stored, so every test starts from exactly these four
        // items.
        VaultImporter.apply(app, emptyList(), vault, VaultImporter.Mode.Add)
    }

    @After
    fun close() {
        kb?.close()
        // Locks the session so a test that never calls `arm`, such as the locked-state test, sees
        // the vault locked.
        VaultSession.clear()
    }

    @Test
    fun unlockedVaultInsertsATappedTileIntoTheField() {
        VaultSession.arm()
        val kb = KeyboardHarness().also { kb = it }
        assertTrue(kb.texts().toString(), "Contact" in kb.texts() && "Address" in kb.texts())
        // Inserts the email; nothing clears the field afterwards, so the later paste is appended
        // to it.
        kb.tap("Work email")
        assertEquals("sam@example.com", kb.field.text.toString())

        kb.tap("Search")
        "mob".forEach { kb.tap(it.toString()) }
        assertTrue("Mobile" in kb.texts())
        assertFalse("Work email" in kb.texts())
        kb.tap("Done")

        kb.tap("Address")
        kb.tap("Home")
        kb.tap("Paste all details")
        // The expected text is the email followed by the Home group as "Label: value" lines. City
        // comes before Street, the reverse of their order in the vault list.
        assertEquals("sam@example.comCity: Leeds\nStreet: 1 High St", kb.field.text.toString())
    }

    @Test
    fun lockedVaultAsksForTheBiometric() {
        val kb = KeyboardHarness().also { kb = it }
        // No `arm` call, so the harness opens on the locked state.
        assertTrue(kb.texts().toString(), app.getString(R.string.state_locked_title) in kb.texts())
        kb.tap(app.getString(R.string.state_locked_action))
        val started: Intent = shadowOf(app).nextStartedActivity
        assertEquals(BiometricAuthActivity::class.java.name, started.component?.className)
    }

    @Test
    fun passwordFieldShowsThePasswordState() {
        VaultSession.arm()
        val kb = KeyboardHarness(android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD).also { kb = it }
        assertTrue(app.getString(R.string.state_password_title) in kb.texts())
    }

    @Test
    fun pastTheFreeCapATapInsertsNothing() {
        VaultSession.arm()
        // Uses up the whole weekly allowance before the keyboard opens, so it starts past the cap.
        repeat(DeviceEntitlements.FREE_WEEKLY_SENDS) { DeviceEntitlements.registerSend(app) }
        val kb = KeyboardHarness().also { kb = it }
        assertTrue(app.getString(R.string.kb_gopro_strip_title) in kb.texts())
        kb.tap("Work email")
        // The tap inserts nothing, so the field stays empty.
        assertEquals("", kb.field.text.toString())
        kb.tap(app.getString(R.string.kb_gopro_button))
        assertEquals(DeviceEntitlements.weeklyCapMessage(DeviceEntitlements.sendsResetText(app)), ShadowToast.getTextOfLatestToast())
    }
}
