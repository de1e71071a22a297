package app.garlerex.keyboard.ui

/** A document picked into the host app, with its bytes, MIME type and file name. */
internal class PickedDoc(val bytes: ByteArray, val mime: String, val fileName: String) {
    /** True for PDFs, by MIME type or file extension. */
    val isPdf get() = mime == "application/pdf" || fileName.endsWith(".pdf", true)
}
