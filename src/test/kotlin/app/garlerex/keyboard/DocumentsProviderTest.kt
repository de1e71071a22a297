/*
 * Checks the documents provider that exposes vault files to other apps. importVault stores an
 * image, a sensitive PDF and a text note before each test, and lock clears VaultSession after each
 * one. children() and read() go through the ContentResolver with DocumentsContract URIs, so they
 * exercise the provider the way an outside app would. The tests compare what is listed and
 * readable with the session armed and unarmed.
 */
package app.garlerex.keyboard

import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import app.garlerex.keyboard.data.VaultDocumentsProvider
import app.garlerex.keyboard.data.VaultImporter
import app.garlerex.keyboard.data.VaultSession
import app.garlerex.keyboard.model.VaultCategory
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.model.VaultPayload
import app.garlerex.keyboard.testing.FakeAndroidKeyStore
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.FileNotFoundException
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DocumentsProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = app.contentResolver
    private val auth = VaultDocumentsProvider.AUTHORITY
    /**
     * Raw bytes, used only for a byte-for-byte comparison with what read() returns.
     */
    private val jpeg = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)
    private val pdf = "%PDF-1.4 lease".toByteArray()

    /**
     * Payloads are stored as Base64 text, so the raw bytes are encoded for import and must come
     * back decoded from read().
     */
    private fun blob(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    @Before
    fun importVault() {
        FakeAndroidKeyStore.install()
        VaultImporter.apply(app, emptyList(), listOf(
            VaultItem("img", "Passport scan", VaultCategory.Documents, VaultKind.Image, payload = VaultPayload(mime = "image/jpeg", fileName = "passport.jpg", blobBase64 = blob(jpeg))),
            VaultItem("pdf", "Lease", VaultCategory.Documents, VaultKind.Pdf, sensitive = true, payload = VaultPayload(mime = "application/pdf", fileName = "lease.pdf", blobBase64 = blob(pdf))),
            VaultItem("txt", "Note", VaultCategory.Snippet, VaultKind.Text, payload = VaultPayload(text = "hi")),
        ), VaultImporter.Mode.Add)
    }

    @After
    fun lock() = VaultSession.clear()

    /**
     * Maps each child of the root from its display name to its MIME type; the text note has no
     * file and is expected to be absent.
     */
    private fun children(): Map<String, String> =
        resolver.query(DocumentsContract.buildChildDocumentsUri(auth, "root"), null, null as android.os.Bundle?, null)!!.use { c ->
            buildMap { while (c.moveToNext()) put(c.getString(c.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME)), c.getString(c.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE))) }
        }

    private fun read(id: String) = resolver.openInputStream(DocumentsContract.buildDocumentUri(auth, id))!!.use { it.readBytes() }

    @Test
    fun unlockedVaultListsAndOpensItsDocuments() {
        VaultSession.arm()
        // The provider reports a single root, titled from the app's string resource.
        resolver.query(DocumentsContract.buildRootsUri(auth), null, null as android.os.Bundle?, null)!!.use { c ->
            assertEquals(1, c.count)
            c.moveToFirst()
            assertEquals(app.getString(R.string.documents_root_title), c.getString(c.getColumnIndexOrThrow(DocumentsContract.Root.COLUMN_TITLE)))
        }
        assertEquals(mapOf("passport.jpg" to "image/jpeg", "lease.pdf" to "application/pdf"), children())
        assertArrayEquals(jpeg, read("img"))
        assertArrayEquals(pdf, read("pdf"))
    }

    @Test
    fun lockedVaultHidesSensitiveDocumentsAndUnknownIdsAreRefused() {
        // Unarmed, the provider lists only the non-sensitive image, and the sensitive PDF cannot
        // be opened.
        assertEquals(mapOf("passport.jpg" to "image/jpeg"), children())
        assertThrows { read("pdf") }
        VaultSession.arm()
        // An unknown id is refused even with the session armed.
        assertThrows { read("nope") }
    }

    private fun assertThrows(block: () -> Unit) {
        // The FileNotFoundException handler does not catch the AssertionError, so a block that
        // returns normally fails the test.
        try { block(); throw AssertionError("expected FileNotFoundException") } catch (_: FileNotFoundException) {}
    }
}
