package app.garlerex.keyboard.domain

/** Snapshot of the current host field handed to [InsertCapability.resolve]. */
data class FieldContext(
    /** `EditorInfo.inputType` as resolved for this field. */
    val inputType: Int,
    /** MIME patterns from `EditorInfo.contentMimeTypes` (may be empty). */
    val acceptedMimeTypes: List<String> = emptyList(),
    /** False when the connection is read-only / there is no editable target. */
    val editable: Boolean = true,
    /** `IME_FLAG_NO_PERSONALIZED_LEARNING` was set by the host. */
    val noPersonalizedLearning: Boolean = false,
) {
    /**
     * The password variations share one bit layout with FieldAffinity's constants. Compare them
     * only after masking.
     */
    companion object {
        // Mirrors android.text.InputType.
        const val TYPE_MASK_CLASS = 0x0000000f
        const val TYPE_MASK_VARIATION = 0x00000ff0
        const val TYPE_CLASS_TEXT = 0x00000001
        const val TYPE_CLASS_NUMBER = 0x00000002
        const val TYPE_TEXT_VARIATION_PASSWORD = 0x00000080
        const val TYPE_TEXT_VARIATION_VISIBLE_PASSWORD = 0x00000090
        const val TYPE_TEXT_VARIATION_WEB_PASSWORD = 0x000000e0
        /**
         * 0x10 is the same value as the text URI variation, so it only means password when the
         * class is number.
         */
        const val TYPE_NUMBER_VARIATION_PASSWORD = 0x00000010
    }
}
