/*
 * Pairs each category choice shown on screen with a VaultCategory, a display title and a separate
 * builtin title.
 */
package app.garlerex.keyboard.ui.screens

import app.garlerex.keyboard.model.VaultCategory

private enum class CategoryChoice(
    val title: String,
    val category: VaultCategory,
    val builtinTitle: String,
) {
    Identity(title = "Identity", category = VaultCategory.Identity, builtinTitle = "Identity"),
    Financial(title = "Financial", category = VaultCategory.Financial, builtinTitle = "Financial"),
    /**
     * Only this entry has a builtinTitle that differs from its title: it is the singular form.
     */
    Locations(title = "Locations", category = VaultCategory.Location, builtinTitle = "Location"),
    Text(title = "Text", category = VaultCategory.Snippet, builtinTitle = "Text"),
}
