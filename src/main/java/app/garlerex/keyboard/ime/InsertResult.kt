package app.garlerex.keyboard.ime

/** What inserting an item actually accomplished. */
enum class InsertResult {
    /** The text or content was committed to the field. */
    Inserted,
    /** The item was put on the clipboard instead. */
    CopiedToClipboard,
    /** The item was handed to another app via a share sheet. */
    SharedViaCompanion,
    /** The insert mode forbids inserting — nothing inserted. */
    Blocked,
    /** The insert could not be performed. */
    Failed,
}
