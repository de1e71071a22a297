/*
 * Drives sync end to end on Robolectric: pairing through the Sync screen with a camera-frame QR
 * decode, a manual sync over an InMemoryTransport, the scheduled SyncWorker against a failing file
 * store, and the merge and code-parsing rules called directly. Tests swap the transport through
 * the shared SyncTransportProvider.override, which reset clears after each test, so a later test
 * gets the default transport again.
 */
package app.garlerex.keyboard

import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import app.garlerex.keyboard.data.VaultAppStore
import app.garlerex.keyboard.data.VaultFileStore
import app.garlerex.keyboard.data.sync.InMemoryTransport
import app.garlerex.keyboard.data.sync.SyncCrypto
import app.garlerex.keyboard.data.sync.SyncKeyStore
import app.garlerex.keyboard.data.sync.SyncMerge
import app.garlerex.keyboard.data.sync.SyncPairing
import app.garlerex.keyboard.data.sync.SyncTransportProvider
import app.garlerex.keyboard.data.sync.SyncWorker
import app.garlerex.keyboard.model.VaultCategory
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.model.VaultPayload
import app.garlerex.keyboard.testing.AppHarness
import app.garlerex.keyboard.testing.Screens
import app.garlerex.keyboard.ui.sync.QrCodec
import app.garlerex.keyboard.ui.sync.frameBytes
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.nio.ByteBuffer
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private fun text(id: String, label: String, value: String) =
        VaultItem(id, label, VaultCategory.Snippet, VaultKind.Text, payload = VaultPayload(text = value))

    private val mine = text("wifi", "Wifi", "hunter2")
    private val theirs = text("door", "Door code", "1234")

    @After
    fun reset() { SyncTransportProvider.override = null }

    /**
     * Opens the Sync pane in its show-a-code mode, checks the code both as on-screen text and as a
     * scannable QR, and returns the pairing that code encodes.
     */
    private fun pairThroughTheScreen(app: AppHarness): SyncPairing.Pairing {
        app.tap("Sync")
        app.tap("Show a code instead")
        val store = SyncKeyStore(app.app)
        val code = SyncPairing.encode(SyncPairing.Pairing(store.syncId!!, store.key!!))
        assertTrue(code in app.texts() && "Pairing QR" in app.texts())
        // A camera frame of the code whose rows are padded to 576 bytes, all but the last.
        val qr = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 512, 512)
        // Byte i is pixel (i % 576, i / 576). Dark modules become 0, light ones become -1, and
        // columns 512 to 575 are padding that stays -1. For example, byte 576 * 3 + 10 is module
        // (10, 3). The last row, 511, has no padding after it.
        val frame = ByteArray(576 * 511 + 512) { i -> if (i % 576 < 512 && qr[i % 576, i / 576]) 0 else -1 }
        assertEquals(code, QrCodec.decode(frameBytes(ByteBuffer.wrap(frame), 576, 512), 576, 512))
        return SyncPairing.Pairing(store.syncId!!, store.key!!)
    }

    @Test
    fun syncNowMergesTheOtherDevicesItemsAndStopForgetsThePairing() {
        val app = AppHarness(listOf(mine))
        val pairing = pairThroughTheScreen(app)
        val transport = InMemoryTransport()
        SyncTransportProvider.override = transport
        // Puts the other device's encrypted blob, holding only theirs, under the pairing id before
        // the phone syncs.
        runBlocking { transport.push(pairing.id, SyncCrypto.encryptBlob(listOf(theirs), pairing.key), 1, "laptop") }
        // The laptop confirms the pairing by syncing once; the phone's pane shows it as paired then.
        SyncKeyStore(app.app).confirmPairing()
        // Leaving for Home and coming back rebuilds the pane, so Sync now is offered for the
        // confirmed pairing.
        app.tap("Home")
        app.tap("Sync")
        app.tap("Sync now")
        // The merge keeps the local wifi and adds the remote door, so both ids are stored.
        assertEquals(setOf("wifi", "door"), VaultAppStore.load(app.app).map { it.id }.toSet())
        // The phone then pushes the merged pair back, and the blob opens with the same pairing
        // key.
        val pushed = runBlocking { transport.pull(pairing.id) }!!
        assertEquals(setOf("wifi", "door"), SyncCrypto.decryptBlob(pushed.blobBase64, pairing.key).map { it.id }.toSet())

        app.tap("Stop syncing")
        assertFalse(SyncKeyStore(app.app).paired)
        val work = WorkManager.getInstance(app.app).getWorkInfosForUniqueWork("relay-sync-periodic").get()
        assertTrue(work.all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun theDefaultTransportSaysItIsNotReachableAndChangesNothing() {
        val app = AppHarness(listOf(mine))
        app.tap("Sync")
        // Types a freshly created pairing into the first text field. No override is set, so the
        // default transport serves Sync now.
        Screens.type(app.view, 0, SyncPairing.encode(SyncPairing.create()))
        app.tap("Pair")
        app.tap("Sync now")
        assertTrue(app.texts().any { it.contains("not yet reachable") })
        assertEquals(listOf("wifi"), VaultAppStore.load(app.app).map { it.id })
    }

    @Test
    fun theWorkerSyncsOnItsScheduleAndRetriesAPhotoTheFileStoreCannotWrite() {
        val app = AppHarness(listOf(mine))
        val pairing = SyncPairing.create()
        // Pairs and confirms through the key store alone, skipping the screens, so the worker
        // finds a confirmed pairing.
        SyncKeyStore(app.app).apply { savePairing(pairing.id, pairing.key); confirmPairing() }
        val transport = InMemoryTransport().also { SyncTransportProvider.override = it }
        val photo = VaultItem("photo", "Photo", VaultCategory.Snippet, VaultKind.Image,
            payload = VaultPayload(fileName = "p.jpg", blobBase64 = Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3))))
        runBlocking { transport.push(pairing.id, SyncCrypto.encryptBlob(listOf(theirs, photo), pairing.key), 1, "laptop") }
        // A plain file where the store's folder belongs makes every write fail, as a full disk does.
        val blocker = File(app.app.filesDir, "vault_files").apply { deleteRecursively(); writeText("") }
        val worker = TestListenableWorkerBuilder<SyncWorker>(app.app).build()
        // With the folder blocked, the first run asks WorkManager to retry rather than succeeding
        // or failing.
        assertEquals(ListenableWorker.Result.retry(), runBlocking { worker.doWork() })
        blocker.delete()
        runBlocking { worker.doWork() }
        assertTrue(VaultAppStore.load(app.app).any { it.id == "door" })
        assertTrue(VaultFileStore.exists(app.app, "photo"))
    }

    @Test
    fun remoteWinsConflictsAndMalformedCodesAreRefused() {
        // Local holds wifi and door, and remote holds wifi with the text new. The result keeps
        // door, and wifi takes the remote text, giving two items.
        val merged = SyncMerge.merge(listOf(mine, theirs), listOf(mine.copy(payload = VaultPayload(text = "new"))))
        assertEquals("new", merged.single { it.id == "wifi" }.payload.text)
        assertEquals(2, merged.size)
        assertNull(SyncPairing.decode("not a code"))
    }
}
