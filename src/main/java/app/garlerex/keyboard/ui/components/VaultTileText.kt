package app.garlerex.keyboard.ui.components

import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind

object VaultTileText {
  /** Full title for the card. Sensitive items always show the label with a lock prefix. */
  fun tileTitle(item: VaultItem, previewLength: Int = 24): String {
    val lockPrefix = if (item.sensitive) "🔒 " else ""
    // Sensitive items never show payload text in the title, only the prefixed label.
    if (item.sensitive) return lockPrefix + item.label
    val text = item.payload.text
    // lockPrefix is always empty here because sensitive items returned above.
    if (item.kind != VaultKind.Text || text.isNullOrEmpty()) return lockPrefix + item.label
    // A label of three or more characters wins; shorter labels give way to a text preview.
    if (item.label.length >= 3) return item.label
    val preview = text.replace("\n", " ")
    // With the default 24, a 30-character text shows its first 24 characters plus "…".
    val snippet = if (preview.length > previewLength) preview.take(previewLength) + "…" else preview
    return snippet
  }

  /**
   * Adding a VaultKind breaks compilation here until it gets a branch.
   */
  fun tileSubtitle(item: VaultItem): String = when (item.kind) {
    VaultKind.Text -> if (item.sensitive) "Sensitive, tap to insert" else "Text"
    VaultKind.Location -> "Map link"
    VaultKind.Image -> "Image, copies to clipboard"
    VaultKind.Pdf -> "Document, share via app"
  }

  /**
   * Short file-type badge for Image/PDF cards (e.g. "PDF", "DOCX", "JPEG", "HEIC"), derived from
   * the item's filename extension when available, falling back to its MIME type.
   */
  fun fileTypeBadge(item: VaultItem): String? {
    if (item.kind != VaultKind.Image && item.kind != VaultKind.Pdf) return null
    item.payload.fileName?.let { name ->
      val dot = name.lastIndexOf('.')
      // Excludes a missing dot (-1) and a trailing dot; "scan.final.pdf" gives "PDF".
      if (dot in 0 until name.length - 1) {
        return name.substring(dot + 1).uppercase()
      }
    }

    return item.payload.mime?.let { mime ->
      when (mime) {
        "application/pdf" -> "PDF"
        "application/msword" -> "DOC"
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> "DOCX"
        "application/vnd.ms-excel" -> "XLS"
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> "XLSX"
        "text/csv" -> "CSV"
        "image/jpeg", "image/jpg" -> "JPEG"
        "image/png" -> "PNG"
        "image/heic", "image/heif" -> "HEIC"
        "image/gif" -> "GIF"
        "image/tiff" -> "TIFF"
        else -> when {
          mime.contains("spreadsheet") -> "XLS"
          // For example "image/webp" becomes "WEBP".
          mime.startsWith("image/") -> mime.removePrefix("image/").uppercase()
          item.kind == VaultKind.Pdf -> "DOC"
          else -> "IMG"
        }
      }
    } ?: if (item.kind == VaultKind.Pdf) "DOC" else "IMG"
  }

    /** Pinned items first, then by sort order (unset last), then alphabetical by label. */
    fun sortForDisplay(items: List<VaultItem>): List<VaultItem> =
        items.sortedWith(
            compareByDescending<VaultItem> { it.pinned }
                .thenBy { it.sortOrder ?: Int.MAX_VALUE }
                .thenBy { it.label.lowercase() },
        )
}
