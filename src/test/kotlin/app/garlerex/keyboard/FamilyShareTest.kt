/*
 * Covers sharing selected vault items as a file. The share screen writes a bundle for the chosen
 * items and shows a code, and FamilyShare.decode opens that file only with the same code. The test
 * imports three items, selects two, and finds the written file through the chooser intent that
 * Create file starts.
 */
package app.garlerex.keyboard

import android.content.Intent
import android.net.Uri
import app.garlerex.keyboard.data.FamilyShare
import app.garlerex.keyboard.data.VaultImporter
import app.garlerex.keyboard.model.VaultCategory
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.model.VaultPayload
import app.garlerex.keyboard.testing.FakeAndroidKeyStore
import app.garlerex.keyboard.testing.Screens
import app.garlerex.keyboard.ui.FamilyShareActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FamilyShareTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun text(id: String, label: String) = VaultItem(id, label, VaultCategory.Contact, VaultKind.Text, payload = VaultPayload(text = "$label value"))

    @Test
    fun sharingTwoItemsWritesABundleThatTheCodeOpensAsSharedWithYou() {
        FakeAndroidKeyStore.install()
        VaultImporter.apply(app, emptyList(), listOf(text("a", "Wifi"), text("b", "Door code"), text("c", "Bank")), VaultImporter.Mode.Add)
        val controller = Robolectric.buildActivity(FamilyShareActivity::class.java).setup()
        val view = controller.get().window.decorView
        Screens.toggle(view, "Wifi")
        Screens.toggle(view, "Door code")
        Screens.click(view, "Share 2")
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        // The code is the dialog's only text of four or more capitals, digits or hyphens, other
        // than the button label.
        val code = Screens.texts(dialog).single { it.matches(Regex("[A-Z0-9-]{4,}")) && it != "Create file" }
        Screens.click(dialog, "Create file")
        val chooser = shadowOf(app).nextStartedActivity
        // The chooser wraps the send intent, whose stream URI names the file in the share outbox.
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val file = File(File(app.cacheDir, "share_outbox"), shared.lastPathSegment!!)

        val decoded = FamilyShare.decode(app, Uri.fromFile(file), code) as FamilyShare.Decoded.Ok
        assertTrue(decoded.pending.isShared)
        // Only the two selected items come back, in the order they were chosen, and they are
        // marked as shared.
        assertEquals(listOf("Wifi", "Door code"), decoded.pending.labels)
        // A wrong code yields an Error result rather than an exception.
        assertTrue(FamilyShare.decode(app, Uri.fromFile(file), "WRONG-CODE") is FamilyShare.Decoded.Error)
        ShadowDialog.getLatestDialog().dismiss()
        controller.destroy()
    }
}
