/*
 * Writes placeholder image and PDF files into a cache outbox for vault items and returns their
 * absolute paths. materialize picks the renderer from the item kind. renderImage draws on a
 * 1000x700 bitmap and saves it as JPEG at quality 90, while renderPdf draws a single 595x842 page.
 * Both renderers share drawCard for the layout and outFile for the destination. Any exception
 * while rendering or writing, including a rejected file name, turns into null.
 */
package app.garlerex.keyboard.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import java.io.File
import java.io.FileOutputStream

class SampleFileFactory(private val context: Context) {

    /** Returns absolute path of a freshly written sample file in the outbox, or null. */
    fun materialize(item: VaultItem): String? = when (item.kind) {
        VaultKind.Image -> renderImage(item)
        VaultKind.Pdf -> renderPdf(item)
        else -> null
    }

    /**
     * Creates the outbox under cacheDir if it is missing, then compares canonical paths. A name
     * such as "../x", or one that resolves to the outbox itself, fails the require with
     * IllegalArgumentException.
     */
    private fun outFile(name: String): File {
        val dir = File(context.cacheDir, "ime_outbox").apply { mkdirs() }
        val file = File(dir, name)
        val base = dir.canonicalFile.toPath()
        val target = file.canonicalFile.toPath()
        require(target != base && target.startsWith(base)) { "File name outside outbox: $name" }
        return file
    }

    private fun renderImage(item: VaultItem): String? {
        return try {
            val w = 1000
            val h = 700
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            drawCard(c, w, h, item.label, "SAMPLE IMAGE")
            // Without a payload file name, the default is the item id plus ".jpg"; a supplied name
            // is used as-is whatever its extension.
            val out = outFile(item.payload.fileName ?: "${item.id}.jpg")
            FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            bmp.recycle()
            out.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    private fun renderPdf(item: VaultItem): String? {
        return try {
            val doc = PdfDocument()
            val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create() // A4
            val page = doc.startPage(pageInfo)
            drawCard(page.canvas, 595, 842, item.label, "SAMPLE DOCUMENT")
            doc.finishPage(page)
            val out = outFile(item.payload.fileName ?: "${item.id}.pdf")
            FileOutputStream(out).use { doc.writeTo(it) }
            doc.close()
            out.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    // A labeled "document card" with a diagonal SAMPLE watermark — clearly fictitious.
    private fun drawCard(c: Canvas, w: Int, h: Int, title: String, kind: String) {
        val W = w.toFloat()
        val H = h.toFloat()
        c.drawColor(Color.WHITE)
        // Every size is a fraction of W or H, so the layout keeps its proportions on both
        // canvases; the margin is 60px on the 1000-wide image.
        val m = W * 0.06f

        val band = Paint().apply { color = Color.rgb(0x2b, 0x3a, 0x67) }
        c.drawRect(m, m, W - m, m + H * 0.13f, band)

        val titlePaint = Paint().apply {
            color = Color.WHITE; textSize = H * 0.045f; isAntiAlias = true; isFakeBoldText = true
        }
        c.drawText(title, m * 1.4f, m + H * 0.085f, titlePaint)

        val labelPaint = Paint().apply { color = Color.rgb(0x88, 0x88, 0x88); textSize = H * 0.021f; isAntiAlias = true }
        val valuePaint = Paint().apply { color = Color.rgb(0x22, 0x22, 0x22); textSize = H * 0.03f; isAntiAlias = true }
        // On the 700px image the first label sits at y=214. Each field pair then moves y down by
        // 0.092H, or 64.4px.
        var y = m + H * 0.22f
        for ((k, v) in listOf("Name" to "SPECIMEN / SAMPLE", "Reference" to "DEMO-000-000", "Issued" to "01 JAN 2026", "Status" to "Sample, not a real document")) {
            c.drawText(k.uppercase(), m, y, labelPaint)
            y += H * 0.032f
            c.drawText(v, m, y, valuePaint)
            y += H * 0.06f
        }

        c.save()
        // save/restore limits the -24° rotation around the centre to the watermark text.
        c.rotate(-24f, W / 2f, H / 2f)
        val wm = Paint().apply {
            // An alpha of 38 out of 255 leaves the watermark at about 15% opacity.
            color = Color.argb(38, 0xe0, 0x3a, 0x3a); textSize = H * 0.11f; isAntiAlias = true; isFakeBoldText = true
        }
        c.drawText("SAMPLE", W * 0.13f, H * 0.62f, wm)
        c.restore()

        val foot = Paint().apply { color = Color.rgb(0x99, 0x99, 0x99); textSize = H * 0.02f; isAntiAlias = true }
        // The baseline H - 0.6m lies below the border drawn at H - m, so the footer sits in the
        // bottom margin.
        c.drawText("Relay demo · $kind · fictitious data", m, H - m * 0.6f, foot)

        val border = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 3f; color = Color.rgb(0xcc, 0xcc, 0xcc) }
        c.drawRect(m, m, W - m, H - m, border)
    }
}
