/*
 * Holds uploaded document bytes and detects PDFs by MIME or extension.
 */
package app.garlerex.keyboard.ui

private class UploadDoc(val bytes: ByteArray, val mime: String, val fileName: String) {
    val isPdf: Boolean get() = mime == "application/pdf" || fileName.endsWith(".pdf", true)
}
