package app.garlerex.keyboard.domain

/** The badge shown on an item's tile. */
enum class TileBadge(val stringKey: String?) {
    /**
     * None carries a null key, so callers must handle null before looking up badge text.
     */
    None(null),
    /** "Copies to clipboard" — the tap puts it on the clipboard. */
    CopiesToClipboard("badge_clipboard"),
    /** "Share via app" — the tap hands it to the companion app. */
    ShareViaApp("badge_share"),
}
