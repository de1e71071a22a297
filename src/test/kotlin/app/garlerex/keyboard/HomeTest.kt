/*
 * Covers the home screen's manual entry and the vault data helpers behind it. Each AppHarness
 * starts with the given items, and the dialog's fields are addressed by index, with 0 as the name
 * and 1 as the value. The last two tests call VaultImporter.merge and AppStats.compute directly.
 */
package app.garlerex.keyboard

import android.content.ClipboardManager
import app.garlerex.keyboard.data.AppStats
import app.garlerex.keyboard.data.VaultAppStore
import app.garlerex.keyboard.data.VaultImporter
import app.garlerex.keyboard.model.VaultCategory
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.model.VaultPayload
import app.garlerex.keyboard.testing.AppHarness
import app.garlerex.keyboard.testing.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val email = VaultItem("email", "Work email", VaultCategory.Contact, VaultKind.Text, payload = VaultPayload(text = "sam@example.com"))

    @Test
    fun typeItInAddsAnItemThatOpensEditsAndDeletes() {
        val home = AppHarness(listOf(email))
        home.tap("Type it in")
        Screens.type(home.dialog(), 0, "Gym code")
        Screens.type(home.dialog(), 1, "4471")
        Screens.click(home.dialog(), "Done")
        // The item gets a new id on save, and later steps find it by that id.
        val added = VaultAppStore.load(home.app).single { it.label == "Gym code" }
        assertEquals("4471", added.payload.text)
        assertTrue("Gym code" in home.texts())

        home.tap("Gym code")
        Screens.type(home.dialog(), 1, "4472")
        Screens.click(home.dialog(), "Done")
        // Editing replaces the value in place, so the same id now holds 4472.
        assertEquals("4472", VaultAppStore.load(home.app).single { it.id == added.id }.payload.text)

        home.tap("Gym code")
        Screens.click(home.dialog(), "Delete item")
        // Deleting needs a second, confirming tap.
        Screens.click(home.dialog(), "Delete")
        assertFalse(VaultAppStore.load(home.app).any { it.id == added.id })

        // The trial holds ten items: the eleventh typed in is refused with the notice.
        (1..9).forEach { VaultAppStore.upsert(home.app, email.copy(id = "e$it")) }
        home.tap("Type it in")
        Screens.type(home.dialog(), 0, "Locker")
        Screens.click(home.dialog(), "Done")
        assertEquals("Your free trial holds up to 10 items. Go Pro to add more.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveStaysOffWhileTheNameIsBlank() {
        val home = AppHarness(listOf(email))
        home.tap("Type it in")
        Screens.type(home.dialog(), 1, "no name")
        Screens.click(home.dialog(), "Done")
        // Only the seeded item remains, because a blank name saves nothing.
        assertEquals(1, VaultAppStore.load(home.app).size)
    }

    @Test
    fun importedBlobsAreKeyedByTheItemIdThatReadersUse() {
        val doc = VaultItem("d1", "Scan", VaultCategory.Documents, VaultKind.Pdf, payload = VaultPayload(filePath = "other-ref", blobBase64 = "JVBERg=="))
        val merged = VaultImporter.merge(listOf(email), listOf(doc), VaultImporter.Mode.Replace).items.single()
        // The imported blob's filePath is rewritten to the item's own id, whatever the import
        // carried.
        assertEquals(merged.id, merged.payload.filePath)
    }

    @Test
    fun statsCountSavedKeystrokesAndSentDocuments() {
        val pdf = VaultItem("p", "Lease", VaultCategory.Documents, VaultKind.Pdf)
        // Counts per item id: 3 uses of the email, 2 of the PDF, and 9 of an id that has no item.
        val s = AppStats.compute(mapOf("email" to 3, "p" to 2, "gone" to 9), listOf(email, pdf))
        // 3 inserts of the 15-character email text save 45 characters.
        assertEquals(3 * "sam@example.com".length, s.charsSaved)
        // 3 + 2 + 9 is 14, so inserts include the id with no item.
        assertEquals(14, s.inserts)
        // docsSent comes from the PDF's 2 uses, while documents and itemsSaved count the list: one
        // document among two items.
        assertEquals(2, s.docsSent)
        assertEquals(1, s.documents)
        assertEquals(2, s.itemsSaved)
    }
}
