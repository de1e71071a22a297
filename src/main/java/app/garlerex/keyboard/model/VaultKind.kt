package app.garlerex.keyboard.model

/** Kind of a vault item. The wire `snippet` kind maps to [Text]. */
enum class VaultKind {
    Text, Location, Image, Pdf;

    companion object {
        /**
         * Trimmed and lowercased first; "document" and "file" also map to Pdf, and null or unknown
         * values become Text.
         */
        fun fromWire(raw: String?): VaultKind =
            when (raw?.trim()?.lowercase()) {
                "snippet", "text" -> Text
                "pdf", "document", "file" -> Pdf
                "image" -> Image
                "location" -> Location
                else -> Text
            }

        /** True for [Text] and [Location]. */
        fun isTextual(kind: VaultKind): Boolean =
            kind == Text || kind == Location
    }
}
