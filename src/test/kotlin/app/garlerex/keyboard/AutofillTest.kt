package app.garlerex.keyboard

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.service.autofill.Dataset
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.widget.EditText
import app.garlerex.keyboard.autofill.AutofillFieldKind
import app.garlerex.keyboard.autofill.AutofillFieldMatcher
import app.garlerex.keyboard.autofill.AutofillPickerActivity
import app.garlerex.keyboard.data.VaultImporter
import app.garlerex.keyboard.data.VaultSession
import app.garlerex.keyboard.model.VaultCategory
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.model.VaultPayload
import app.garlerex.keyboard.testing.FakeAndroidKeyStore
import app.garlerex.keyboard.testing.Screens
import app.garlerex.keyboard.ui.debug.AutofillTestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AutofillTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun text(id: String, label: String, category: VaultCategory, value: String) =
        VaultItem(id, label, category, VaultKind.Text, payload = VaultPayload(text = value))

    private val vault = listOf(
        text("email", "Work email", VaultCategory.Contact, "sam@example.com"),
        text("phone", "Mobile", VaultCategory.Contact, "+44 7700 900123"),
        text("street", "Home address", VaultCategory.Address, "1 High St, Leeds"),
    )

    private fun picker(items: List<VaultItem> = vault): Activity {
        FakeAndroidKeyStore.install()
        VaultImporter.apply(app, emptyList(), items, VaultImporter.Mode.Add)
        VaultSession.arm()
        val field = AutofillId.create(EditText(app), 7)
        val intent = AutofillPickerActivity.pendingIntent(app, 1, field).let { shadowOf(it).savedIntent }
        return Robolectric.buildActivity(AutofillPickerActivity::class.java, intent).setup().get()
    }

    @Test
    fun pickingAnItemReturnsAOneFieldDatasetAndSearchNarrows() {
        val activity = picker()
        val view = activity.window.decorView
        assertTrue(Screens.texts(view).containsAll(listOf("Work email", "Mobile", "Home address")))
        Screens.type(view, 0, "mob")
        assertFalse("Work email" in Screens.texts(view))
        Screens.click(view, "Mobile")
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertNotNull(result.resultIntent.getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, Dataset::class.java))
        VaultSession.clear()
    }

    @Test
    fun aSensitiveItemOnAndroid10FillsAfterTheBiometric() {
        val activity = picker(vault + text("card", "Card PIN", VaultCategory.Financial, "4321").copy(sensitive = true))
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try {
            Screens.click(activity.window.decorView, "🔒 Card PIN")
            Screens.settle()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Screens.settle()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        VaultSession.clear()
    }

    @Test
    fun cancelReturnsCanceled() {
        val activity = picker()
        Screens.click(activity.window.decorView, app.getString(R.string.cancel))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        VaultSession.clear()
    }

    @Test
    fun theTestScreenOpensWithItsFields() {
        val activity = Robolectric.buildActivity(AutofillTestActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<EditText>(R.id.emirates_id_number))
        assertNotNull(activity.findViewById<EditText>(R.id.field_email))
    }

    @Test
    fun matcherClassifiesFieldsAndRanksKeywordsOverCategories() {
        assertEquals(AutofillFieldKind.Email, AutofillFieldMatcher.classify(listOf("emailAddress"), null, null))
        assertEquals(AutofillFieldKind.NationalId, AutofillFieldMatcher.classify(emptyList(), "passengerId", null))
        assertNull(AutofillFieldMatcher.classify(emptyList(), "paid", null))
        assertEquals(AutofillFieldKind.CardSecurityCode, AutofillFieldMatcher.classify(emptyList(), "credit_card_cvv", null))
        val ranked = AutofillFieldMatcher.candidates(AutofillFieldKind.Phone, vault + text("x", "Notes", VaultCategory.Contact, "n"))
        assertEquals(listOf("phone", "x", "email"), ranked.map { it.id })
    }
}
