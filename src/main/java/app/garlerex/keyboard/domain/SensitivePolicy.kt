/*
 * Answers whether a vault category counts as sensitive by checking it against a set, which the
 * caller may supply and which otherwise defaults to the built-in one.
 */
package app.garlerex.keyboard.domain

import app.garlerex.keyboard.model.VaultCategory

/**
 * Default category -> sensitivity mapping. Financial/Identity/Documents are
 * sensitive by default.
 */
object SensitivePolicy {
    val DEFAULT_SENSITIVE_CATEGORIES = setOf(
        VaultCategory.Financial,
        VaultCategory.Identity,
        VaultCategory.Documents,
    )

    /**
     * A category missing from the supplied set is reported as not sensitive, so passing an empty
     * set makes every category non-sensitive.
     */
    fun isSensitiveByDefault(
        category: VaultCategory,
        sensitiveCategories: Set<VaultCategory> = DEFAULT_SENSITIVE_CATEGORIES,
    ): Boolean = category in sensitiveCategories
}
