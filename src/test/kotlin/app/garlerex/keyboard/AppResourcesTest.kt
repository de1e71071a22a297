package app.garlerex.keyboard

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun fixedIdsKeepTheFirstCommitValues() {
        assertEquals(0x7f1000c4, R.string.unlock_prompt_title)
        assertEquals(0x7f100068, R.string.kb_whole_week)
        assertEquals(0x7f0a0060, R.id.emirates_id_number)
        assertEquals(0x7f0d001d, R.layout.autofill_dataset_item)
        assertEquals(0x7f130006, R.xml.method)
        assertEquals(0x7f08007b, R.drawable.ic_relay_mark_locked)
        assertEquals(0x7f060046, R.color.ime_bg)
        assertEquals(0x7f11010e, R.style.Theme_InstantFill_Transparent)
        assertEquals(0x7f0e0001, R.mipmap.ic_launcher_round)
        assertEquals(0x7f090003, R.font.geist_semibold)
    }

    @Test
    fun keyboardAutofillAndDocumentsResolveWithTheirMetaData() {
        val pm = app.packageManager
        val ime = pm.queryIntentServices(
            Intent("android.view.InputMethod").setPackage(app.packageName), PackageManager.GET_META_DATA,
        ).single().serviceInfo
        assertEquals("app.garlerex.keyboard.VaultKeyboardService", ime.name)
        assertEquals(R.xml.method, ime.metaData.getInt("android.view.im"))

        val autofill = pm.getServiceInfo(
            ComponentName(app, "app.garlerex.keyboard.autofill.RelayAutofillService"), PackageManager.GET_META_DATA,
        )
        assertEquals("android.permission.BIND_AUTOFILL_SERVICE", autofill.permission)
        assertEquals(R.xml.autofill_service, autofill.metaData.getInt("android.autofill"))

        val docs = pm.resolveContentProvider("app.garlerex.keyboard.documents", 0)
        assertNotNull(docs)
        assertEquals("android.permission.MANAGE_DOCUMENTS", docs!!.readPermission)
    }
}
