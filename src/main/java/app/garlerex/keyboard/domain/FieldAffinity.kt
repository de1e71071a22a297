/*
 * Reads the host field's inputType to work out what kind of value it wants. It then uses that
 * answer to pick a default category tab and to move plausible tiles to the front. wants() is the
 * entry point, and preferredTab() calls it. matches() applies a per-want heuristic, mostly to the
 * payload text, and rank() calls it. Nothing is stored between calls.
 */
package app.garlerex.keyboard.domain

import app.garlerex.keyboard.model.VaultCategory
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind

/**
 * Field affinity — which tiles suit the current field, derived from the input type.
 * Pure.
 */
object FieldAffinity {
    // Mirrors android.text.InputType.
    private const val TYPE_MASK_CLASS = 0x0000000f
    /**
     * The class is the low four bits and the variation the next eight; masking first means flag
     * bits outside both masks do not change the result.
     */
    private const val TYPE_MASK_VARIATION = 0x00000ff0
    private const val TYPE_CLASS_TEXT = 0x00000001
    private const val TYPE_CLASS_NUMBER = 0x00000002
    private const val TYPE_CLASS_PHONE = 0x00000003
    private const val TYPE_TEXT_VARIATION_URI = 0x00000010
    private const val TYPE_TEXT_VARIATION_EMAIL_ADDRESS = 0x00000020
    private const val TYPE_TEXT_VARIATION_POSTAL_ADDRESS = 0x00000070
    private const val TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS = 0x000000d0

    enum class Wants { Email, Phone, Address, Link, Number, Anything }

    fun wants(field: FieldContext): Wants {
        // Worked example: inputType 0x21 gives cls 0x1 and variation 0x20, which yields Email.
        val cls = field.inputType and TYPE_MASK_CLASS
        val variation = field.inputType and TYPE_MASK_VARIATION
        return when {
            // Phone and number classes are decided by class alone, so their variation bits are
            // never read.
            cls == TYPE_CLASS_PHONE -> Wants.Phone
            cls == TYPE_CLASS_NUMBER -> Wants.Number
            cls == TYPE_CLASS_TEXT && (
                variation == TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                    variation == TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                ) -> Wants.Email
            cls == TYPE_CLASS_TEXT &&
                variation == TYPE_TEXT_VARIATION_POSTAL_ADDRESS -> Wants.Address
            cls == TYPE_CLASS_TEXT && variation == TYPE_TEXT_VARIATION_URI -> Wants.Link
            else -> Wants.Anything
        }
    }

    /** Category tab to open for this field, or null (no reorder / manual). */
    fun preferredTab(field: FieldContext): VaultCategory? = when (wants(field)) {
        Wants.Email, Wants.Phone -> VaultCategory.Contact
        Wants.Address -> VaultCategory.Address
        // URI fields open the Location tab; Number and Anything give null, so no tab is
        // preselected.
        Wants.Link -> VaultCategory.Location
        else -> null
    }

    /** Does this item's value plausibly fit [want]? Heuristic. */
    fun matches(item: VaultItem, want: Wants): Boolean {
        // Items without text, such as images and PDFs, compare as "", so only Address (by
        // category) or Link (by kind) can match them.
        val value = item.payload.text ?: ""
        return when (want) {
            Wants.Email -> value.contains('@') && value.contains('.')
            Wants.Phone -> looksLikePhone(value)
            Wants.Address -> item.category == VaultCategory.Address
            Wants.Link -> item.kind == VaultKind.Location || value.startsWith("http")
            // "More than half digits" uses integer division: for "12a", 3 / 2 = 1 and 2 digits >
            // 1, so it matches.
            Wants.Number -> value.isNotEmpty() && value.count { it.isDigit() } > value.length / 2
            Wants.Anything -> false
        }
    }

    private fun looksLikePhone(value: String): Boolean {
        if (value.isEmpty()) return false
        val digits = value.count { it.isDigit() }
        val allowed = value.count { it.isDigit() || it in "+ -()." }
        // "+971 50 123 4567" has 12 digits and only allowed characters, so it passes; "12-34"
        // fails with 4 digits.
        return digits >= 7 && allowed == value.length
    }

    /** Stable sort: matching items to the front, preserving the existing order otherwise. */
    fun <T> rank(tiles: List<T>, want: Wants, itemOf: (T) -> VaultItem): List<T> =
        if (want == Wants.Anything) tiles
        else tiles.sortedByDescending { if (matches(itemOf(it), want)) 1 else 0 }
}
