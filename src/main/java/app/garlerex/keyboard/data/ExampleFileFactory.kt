package app.garlerex.keyboard.data

import android.content.Context
import android.graphics.Bitmap
import app.garlerex.keyboard.model.VaultItem
import java.io.File
import java.io.FileOutputStream

/**
 * Writes generated example files (JPEG bitmaps or a PDF) into the outbox
 * directory under the app's cache.
 */
class ExampleFileFactory(private val context: Context) {

  /**
   * Materialize the file for `item` into the outbox.
   * Returns the absolute path, or null if the item has no generator or the
   * file could not be written.
   */
  fun materialize(item: VaultItem): String? = when (item.id) {
    "example-emirates-id" -> writeBitmap(item, ExampleAssetFactory.emiratesIdBitmap())
    "example-passport" -> writeBitmap(item, ExampleAssetFactory.passportBitmap())
    "example-car-insurance" -> writePdf(item, ExampleAssetFactory.carInsurancePdfBytes())
    else -> null
  }

  /**
   * mkdirs runs on every call so the outbox exists even after the cache directory has been
   * cleared. Its result is ignored.
   */
  private fun outFile(name: String): File =
    File(context.cacheDir, "ime_outbox").apply { mkdirs() }.let { File(it, name) }

  private fun writeBitmap(item: VaultItem, bitmap: Bitmap): String? = runCatching {
    // A payload fileName overrides the default, and an existing file with that name is
    // overwritten.
    val file = outFile(item.payload.fileName ?: "${item.id}.jpg")
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    file.absolutePath
  }.getOrNull()

  private fun writePdf(item: VaultItem, bytes: ByteArray): String? {
    // An empty array is the asset factory's failure signal, so nothing is written.
    if (bytes.isEmpty()) return null
    return runCatching {
      val file = outFile(item.payload.fileName ?: "${item.id}.pdf")
      FileOutputStream(file).use { it.write(bytes) }
      file.absolutePath
    }.getOrNull()
  }
}
