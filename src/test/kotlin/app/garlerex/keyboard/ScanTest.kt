/*
 * Robolectric tests for turning scanned or uploaded documents into vault items. Recognized text
 * lines go through `ScanExtractor.merge` and `DocumentIntake.draft` with a small photo to make a
 * draft. The draft is shown in the `ScanIntake` review sheet and saved, and the results are
 * checked in `VaultAppStore`, in `VaultFileStore` and from the keyboard harness. Other tests call
 * `DocFieldExtractor` and `ScanIntakeSave` directly to check field rules, the item cap, merging a
 * second side and updating on a rescan.
 */
package app.garlerex.keyboard

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.garlerex.keyboard.data.DocFieldExtractor
import app.garlerex.keyboard.data.DocumentIntake
import app.garlerex.keyboard.data.ScanExtractor
import app.garlerex.keyboard.data.ScanIntakeSave
import app.garlerex.keyboard.data.VaultAppStore
import app.garlerex.keyboard.data.VaultFileStore
import app.garlerex.keyboard.data.VaultImporter
import app.garlerex.keyboard.data.VaultSession
import app.garlerex.keyboard.model.VaultCategory
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.model.VaultPayload
import app.garlerex.keyboard.testing.AppHarness
import app.garlerex.keyboard.testing.FakeAndroidKeyStore
import app.garlerex.keyboard.testing.KeyboardHarness
import app.garlerex.keyboard.testing.Screens
import app.garlerex.keyboard.ui.ScanIntake
import app.garlerex.keyboard.ui.theme.RelayAppTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Lines as a recognizer might read them from a fictional ID card; the review test expects
     * seven field tiles from them.
     */
    private val idCard = listOf(
        "REPUBLIC OF ELDORIA", "IDENTITY CARD", "Name: Alex Morgan", "Nationality: Eldorian",
        "Date of birth: 12.05.1990", "Date of expiry: 01.02.2031", "Document no: X1234567",
        "Place of birth: Port Allen", "Sex: Female",
    )
    /**
     * A bank letter whose IBAN is printed in groups; the sheet is expected to show it with the
     * spaces removed.
     */
    private val bankLetter = listOf(
        "Northbank plc", "Dear Alex Morgan,", "Sort code: 12-34-56", "Account number: 12345678",
        "IBAN: GB82 WEST 1234 5698 7654 32",
    )

    /** A small photo, as the camera hands it over. */
    private fun photo(name: String): Uri {
        // Creates the scans folder first, because the file cannot be written without it.
        val file = File(app.cacheDir, "scans/$name").apply { parentFile?.mkdirs() }
        // A 120×80 image is what triggers the blurry-or-small warning checked in the ID card test.
        file.outputStream().use { Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    /** The review sheet as Home opens it, over a draft of what the recognizer read from [lines]. */
    private fun review(lines: List<String>, previous: DocumentIntake.ScanDraft? = null, edit: (android.view.View) -> Unit = {}): DocumentIntake.ScanDraft? {
        FakeAndroidKeyStore.install()
        // Merges the lines into recognized fields before the draft is built from the photo.
        val draft = DocumentIntake.draft(app, photo("scan.jpg"), ScanExtractor.merge(lines))
        var saved: DocumentIntake.ScanDraft? = null
        var done = false
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { RelayAppTheme { if (!done) ScanIntake(draft, previous) { saved = it; done = true } } }
        Screens.settle()
        // The sheet opens as a dialog, so its views are found in the latest dialog's window rather
        // than the activity's.
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        edit(sheet)
        Screens.click(sheet, "Save")
        return saved
    }

    @Test
    fun anIdCardScanSavesTheDocumentAndItsFieldTilesWhichTheKeyboardShows() {
        val saved = review(idCard) { sheet ->
            val shown = Screens.texts(sheet)
            // Dates are expected as "12/05/1990", read from "12.05.1990", and the sheet names the
            // seven tiles it will add.
            assertTrue(shown.toString(), listOf("Alex Morgan", "X1234567", "12/05/1990", "Port Allen", "Will add 7 tiles: Document number, Name on document, Nationality, Date of birth, Expiry date, Place of birth, Sex").all { it in shown })
            assertTrue("This photo looks blurry or small. If fields come out wrong, retake it in good light." in shown)
        }
        assertEquals("Emirates ID", saved!!.title)
        val items = VaultAppStore.load(app)
        // Nine items are stored in all, one of them the document photo kept as an Image item.
        assertEquals(9, items.size)
        assertTrue(items.none { it.label == "Phone" })
        val doc = items.single { it.kind == VaultKind.Image }
        assertEquals("image/jpeg", doc.payload.mime)
        assertEquals("Alex Morgan", items.single { it.label == "Name on document" }.payload.text)

        // Unlocks the session so the keyboard can show the new Identity tiles.
        VaultSession.arm()
        val kb = KeyboardHarness()
        kb.tap("Identity")
        assertTrue(kb.texts().toString(), "Place of birth" in kb.texts())
        kb.tap("Place of birth")
        assertEquals("Port Allen", kb.field.text.toString())
        kb.close()
    }

    @Test
    fun theItemCapStopsASavePastTheTrialLimitWithThePaywallNotice() {
        FakeAndroidKeyStore.install()
        // Eight items are stored before the review opens.
        VaultImporter.apply(app, emptyList(), (1..8).map {
            VaultItem("n$it", "Note $it", VaultCategory.Snippet, VaultKind.Text, payload = VaultPayload(text = "$it"))
        }, VaultImporter.Mode.Add)
        val saved = review(bankLetter) { sheet ->
            val shown = Screens.texts(sheet)
            // The IBAN is shown with its spaces removed; the sort code and account number are
            // shown as printed.
            assertTrue(shown.toString(), listOf("GB82WEST12345698765432", "12-34-56", "12345678").all { it in shown })
            // Field 0 is the document title.
            Screens.type(sheet, 0, "Bank letter")
        }
        // With eight items stored, saving this letter would pass the ten-item trial limit. The
        // save is refused, so the callback never runs and the count stays at eight.
        assertEquals(null, saved)
        assertEquals("Your free trial holds up to 10 items. Go Pro to add more.", ShadowToast.getTextOfLatestToast())
        assertEquals(8, VaultAppStore.load(app).size)
    }

    @Test
    fun anUploadedPdfFromHomeIsKeptWithTheFieldsTypedIn() {
        // The bytes begin with a PDF header and carry no text the recognizer reads, so the sheet
        // asks for the fields to be typed.
        val file = File(app.cacheDir, "scans/statement.pdf").apply { parentFile?.mkdirs(); writeBytes("%PDF-1.4 statement".toByteArray()) }
        val home = AppHarness(emptyList())
        home.tap("Upload")
        val asked = shadowOf(home.activity).nextStartedActivityForResult
        // Upload asks the system document picker for a file.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        shadowOf(home.activity).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(file)))
        Screens.settle()
        val sheet = home.dialog()
        assertTrue("Couldn't read the fields automatically. Type in what you'd like the keyboard to send." in Screens.texts(sheet))
        Screens.type(sheet, 0, "Statement")
        // Field 1 becomes the Document number tile.
        Screens.type(sheet, 1, "ST-99")
        Screens.click(sheet, "Save")
        val items = VaultAppStore.load(app)
        // Writes the stored PDF back out and returns its path. `!!` fails the test if there is no
        // such file.
        val pdf = VaultFileStore.materializeTo(app, items.single { it.kind == VaultKind.Pdf }.id, app.filesDir, "out.pdf")!!
        // The PDF is kept byte for byte.
        assertEquals("%PDF-1.4 statement", File(pdf).readText())
        assertEquals("ST-99", items.single { it.label == "Document number" }.payload.text)
    }

    @Test
    fun printedFieldRulesReadNumbersDatesAndBankDetails() {
        val eid = DocFieldExtractor.extract(listOf("Resident Identity Card", "ID Number 784 1990 1234567 1", "Sex: male"))
        // The digits are grouped 3-4-7-1 with dashes, and "male" is shortened to "M".
        assertEquals("784-1990-1234567-1", eid.number)
        assertEquals("", eid.personalNumber)
        assertEquals("M", eid.sex)
        val licence = DocFieldExtractor.extract(listOf("DRIVING LICENCE", "1. MORGAN", "2. ALEX", "3. 12.05.90", "4b. 01.02.30", "5. MORGA905120A99"))
        // Numbered licence lines are read as 1 surname, 2 given names, 3 birth date, 4b expiry and
        // 5 number. The name comes out given name first, and the dates keep their two-digit years
        // but use slashes.
        assertEquals(listOf("MORGA905120A99", "ALEX MORGAN", "12/05/90", "01/02/30"), listOf(licence.number, licence.name, licence.dob, licence.expiry))
        // Compared with the next case, only the check digits differ. A number whose IBAN check
        // digits do not verify is dropped and gives an empty field.
        assertEquals("", DocFieldExtractor.extract(listOf("IBAN: GB83 WEST 1234 5698 7654 32")).iban)
        // A bare IBAN with no label is still found.
        assertEquals("GB82WEST12345698765432", DocFieldExtractor.extract(listOf("GB82 WEST 1234 5698 7654 32", "Sort code 12-34-56")).iban)
        val address = DocFieldExtractor.extract(listOf("Address: 4 Mill Lane", "Port Allen", "Nationality: Eldorian"))
        // The address runs onto the next unlabelled line and stops at the next labelled one.
        assertEquals("4 Mill Lane\nPort Allen", address.addressLines)
    }

    @Test
    fun aSecondSideMergesIntoTheFirstAndARescanUpdatesInPlace() {
        FakeAndroidKeyStore.install()
        // The front has a misread name (a zero in place of the letter) and no MRZ. The back has an
        // MRZ that passed its checks, plus an address.
        val front = DocumentIntake.ScanDraft(title = "ID card", number = "X1", nameOnDocument = "Alex M0rgan", mrzFound = false)
        val back = DocumentIntake.ScanDraft(title = "ID card", number = "X1", nameOnDocument = "Alex Morgan", mrzFound = true, checksOk = true, addressLines = "4 Mill Lane")
        val merged = ScanIntakeSave.mergedDraft(front, back)
        // The merged draft takes the back side's name, so the misread one is replaced.
        assertEquals("Alex Morgan", merged.nameOnDocument)
        assertEquals("4 Mill Lane", merged.addressLines)
        assertTrue(merged.checksOk)

        // With `saveDocumentImage` false, only field tiles are written and no photo.
        val first = ScanIntakeSave.save(app, front.copy(saveDocumentImage = false))
        val again = ScanIntakeSave.save(app, merged.copy(saveDocumentImage = false))
        assertEquals(3, first.addedCount)
        assertEquals(1, again.addedCount)
        // Saving the merged draft adds one tile and updates three in place rather than adding
        // duplicates.
        assertEquals(3, again.updatedCount)
        // The update overwrote the misread name, so no stored item still holds it.
        assertFalse(VaultAppStore.load(app).any { it.payload.text == "Alex M0rgan" })
    }
}
