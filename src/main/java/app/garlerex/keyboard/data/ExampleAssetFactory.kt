/*
 * Draws fictitious example documents with Android's Canvas: two ID-card bitmaps and a one-page
 * PDF. All three builders pass a title and label/value rows to drawCard, which sizes text from the
 * target width and height, so one layout serves a 1000x630 bitmap and a 595x842 PDF page. Bitmap
 * builders run through safe and yield a blank 100x100 bitmap on any exception, while the PDF
 * builder yields an empty array. Nothing is cached, so each call draws anew.
 */
package app.garlerex.keyboard.data

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream

/**
 * Generates fictitious example documents on the user's device: sample ID
 * card bitmaps and a car-insurance PDF, each drawn with a diagonal
 * SAMPLE · FICTITIOUS watermark.
 *
 * Any failure while drawing falls back to a blank bitmap or an empty byte
 * array instead of throwing.
 */
object ExampleAssetFactory {

  fun emiratesIdBitmap(): Bitmap = safe {
    idCard(
      title = "Example Emirates ID",
      rows = listOf(
        "Name" to "JAMES E WHITMORE",
        "ID Number" to "784-XXXX-XXXXXXX-X",
        "Date of Birth" to "1985-07-15",
        "Date of Expiry" to "2028-07-14",
      ),
    )
  }

  fun passportBitmap(): Bitmap = safe {
    idCard(
      title = "Example Passport",
      rows = listOf(
        "Name" to "JAMES E WHITMORE",
        "Nationality" to "BRITISH",
        "Passport Number" to "P12345678",
        "Date of Birth" to "1985-07-15",
        "Date of Expiry" to "2031-07-14",
      ),
    )
  }

  /** Single-page A4 PDF. Fictional policy, SAMPLE watermark. */
  fun carInsurancePdfBytes(): ByteArray = runCatching {
    val doc = PdfDocument()
    // 595x842 points is A4 at 72 points per inch.
    val pageWidth = 595
    val pageHeight = 842
    val page = doc.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create())
    drawCard(
      canvas = page.canvas,
      w = pageWidth.toFloat(),
      h = pageHeight.toFloat(),
      title = "Example Car Insurance",
      rows = listOf(
        "Policy holder" to "James E Whitmore",
        "Policy number" to "EX-000-000",
        "Insurer" to "Gulf National Insurance (fictional)",
      ),
    )
    // The page must be finished before writeTo; any exception up to toByteArray makes the result
    // an empty array.
    doc.finishPage(page)
    val out = ByteArrayOutputStream()
    doc.writeTo(out)
    doc.close()
    out.toByteArray()
  }.getOrDefault(ByteArray(0))

  // region: shared drawing -------------------------------------------------

  private const val CARD_W = 1000
  private const val CARD_H = 630
  private const val HEADER_H = 120f
  private val HEADER_COLOR = Color.rgb(0x2b, 0x3a, 0x67)
  private val LABEL_COLOR = Color.rgb(0x88, 0x88, 0x88)
  private val VALUE_COLOR = Color.rgb(0x22, 0x22, 0x22)
  private val BORDER_COLOR = Color.rgb(0xcc, 0xcc, 0xcc)
  private val WATERMARK_COLOR = Color.argb(48, 0xe0, 0x3a, 0x3a)

  private fun idCard(title: String, rows: List<Pair<String, String>>): Bitmap {
    val bmp = Bitmap.createBitmap(CARD_W, CARD_H, Bitmap.Config.ARGB_8888)
    drawCard(Canvas(bmp), CARD_W.toFloat(), CARD_H.toFloat(), title, rows)
    return bmp
  }

  private fun drawCard(canvas: Canvas, w: Float, h: Float, title: String, rows: List<Pair<String, String>>) {
    canvas.drawColor(Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // header band
    val headerH = HEADER_H
    paint.color = HEADER_COLOR
    canvas.drawRect(0f, 0f, w, headerH, paint)
    paint.color = Color.WHITE
    // Title size follows height: 630 gives 37.8 and 842 gives about 50.5, while the header band
    // stays 120 tall.
    paint.textSize = (h * 0.06f)
    paint.isFakeBoldText = true
    paint.textAlign = Paint.Align.LEFT
    canvas.drawText(title, w * 0.05f, headerH * 0.62f, paint)
    paint.isFakeBoldText = false

    // rows
    val left = w * 0.05f
    // On a card the first baseline is 120 + 630 * 0.09 = 176.7, and each row then advances 20.16 *
    // 1.15 + 26.46 * 1.55, about 64.2.
    var y = headerH + h * 0.09f
    val labelSize = h * 0.032f
    val valueSize = h * 0.042f
    for ((label, value) in rows) {
      paint.color = LABEL_COLOR
      paint.textSize = labelSize
      canvas.drawText(label.uppercase(), left, y, paint)
      y += labelSize * 1.15f
      paint.color = VALUE_COLOR
      paint.textSize = valueSize
      canvas.drawText(value, left, y, paint)
      y += valueSize * 1.55f
    }

    // diagonal watermark
    paint.style = Paint.Style.FILL
    paint.color = WATERMARK_COLOR
    // Scales by width: 120 on a 1000-wide card, 71.4 on the 595-wide PDF page.
    paint.textSize = w / CARD_W * 120f
    paint.textAlign = Paint.Align.CENTER
    // save and restore confine the rotation to the watermark, so the border below is drawn
    // unrotated.
    canvas.save()
    canvas.rotate(-24f, w / 2f, h / 2f)
    canvas.drawText("SAMPLE · FICTITIOUS", w / 2f, h / 2f, paint)
    canvas.restore()

    // border
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 3f
    paint.color = BORDER_COLOR
    // Inset by half the 3-unit stroke so the whole stroke stays inside the canvas.
    canvas.drawRect(1.5f, 1.5f, w - 1.5f, h - 1.5f, paint)
  }

  private fun blankFallback(): Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
  /**
   * Any exception from block is replaced by the blank bitmap.
   */
  private inline fun <T> safe(block: () -> T): T = runCatching(block).getOrElse { blankFallback() as T }

  // endregion
}
