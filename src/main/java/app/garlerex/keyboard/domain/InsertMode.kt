package app.garlerex.keyboard.domain

/**
 * Clipboard is only reached by images. Blocked can happen for any kind.
 */
enum class InsertMode {
    /** Plain text fields: value commits as text. */
    CommitText,
    /** commitContent into a field that declared a matching MIME type. */
    CommitContent,
    /** No rich commit possible, but the clipboard can carry the item (user pastes). */
    Clipboard,
    /** Nothing attachable: item must be shared via the companion. */
    ShareViaCompanion,
    /** Read-only field / no insertable target. */
    Blocked,
}
