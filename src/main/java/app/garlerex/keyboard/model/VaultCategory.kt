package app.garlerex.keyboard.model

/** Category of a vault item; unknown wire values map to [Snippet]. */
enum class VaultCategory {
    Identity, Financial, Contact, Address, Location, Documents, Files, Snippet;

    companion object {
        /**
         * Trimmed and case-insensitive; null, blank or unknown values become Snippet.
         */
        fun fromWire(raw: String?): VaultCategory =
            entries.firstOrNull { it.name.equals(raw?.trim(), ignoreCase = true) } ?: Snippet
    }
}
