/*
 * Keeps the vault categories that count as sensitive by default in a private SharedPreferences
 * file, as one JSON array string of enum names. Every read decodes that string again. setCategory
 * is a read-modify-write built on categories and setCategories. isSensitiveByDefault passes the
 * decoded set to SensitivePolicy, which makes the decision.
 */
package app.garlerex.keyboard.ui

import android.content.Context

import app.garlerex.keyboard.domain.SensitivePolicy
import app.garlerex.keyboard.model.VaultCategory

import org.json.JSONArray

/**
 * The user's "sensitive by default" category choices, stored as a JSON array of category
 * names. Falls back to the policy defaults when nothing is stored or the stored value is unreadable.
 */
object SensitiveDefaultsPrefs {
    private const val PREFS = "relay_sensitive_defaults"
    private const val KEY_CATEGORIES = "categories"

    fun categories(context: Context): Set<VaultCategory> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_CATEGORIES, null) ?: return SensitivePolicy.DEFAULT_SENSITIVE_CATEGORIES
        // Unknown names are dropped one by one, so an array holding one unrecognised entry keeps
        // all its other categories. Only an array that fails to parse as a whole falls back to the
        // defaults. A stored empty array yields an empty set, not the defaults.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { runCatching { VaultCategory.valueOf(arr.getString(it)) }.getOrNull() }.toSet()
        }.getOrElse { SensitivePolicy.DEFAULT_SENSITIVE_CATEGORIES }
    }

    fun setCategories(context: Context, categories: Set<VaultCategory>) {
        val arr = JSONArray()
        categories.forEach { arr.put(it.name) }
        // apply() updates the in-memory preferences at once, so a categories call made right after
        // sees the new set.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_CATEGORIES, arr.toString()).apply()
    }

    fun setCategory(context: Context, category: VaultCategory, sensitiveByDefault: Boolean) {
        // When nothing is stored yet, this starts from the policy defaults, so the first toggle
        // saves the defaults plus or minus this one category.
        val updated = categories(context).toMutableSet()
        if (sensitiveByDefault) updated.add(category) else updated.remove(category)
        setCategories(context, updated)
    }

    fun isSensitiveByDefault(context: Context, category: VaultCategory): Boolean =
        SensitivePolicy.isSensitiveByDefault(category, categories(context))
}
