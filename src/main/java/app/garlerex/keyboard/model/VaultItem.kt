package app.garlerex.keyboard.model

/**
 * Only id, label, category and kind are required; others default to not sensitive, unpinned, empty
 * payload and entity Me.
 */
data class VaultItem(
    val id: String,
    val label: String,
    val category: VaultCategory,
    val kind: VaultKind,
    val sensitive: Boolean = false,
    val pinned: Boolean = false,
    val sortOrder: Int? = null,
    val payload: VaultPayload = VaultPayload(),
    /** Whose/where this fact is about, e.g. `Me`. Defaults to [DEFAULT_ENTITY]. */
    val entity: String = DEFAULT_ENTITY,
    /** The synthetic group-folder key, or null for a normal tile. Several items
     *  may share one `group`. */
    val group: String? = null,
) {
    companion object {
        const val DEFAULT_ENTITY = "Me"
    }
}
