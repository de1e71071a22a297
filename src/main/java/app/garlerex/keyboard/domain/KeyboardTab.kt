/*
 * Lists the keyboard's category tabs with their label keys and maps every VaultCategory onto one
 * of them, with Files and Documents sharing Docs.
 */
package app.garlerex.keyboard.domain

import app.garlerex.keyboard.model.VaultCategory

enum class KeyboardTab(val labelKey: String) {
    Identity("tab_identity"),
    Financial("tab_financial"),
    Contact("tab_contact"),
    Address("tab_address"),
    Location("tab_location"),
    Docs("tab_docs"),
    /** Copy/paste strip (snippets). */
    Text("tab_text");

    companion object {
        /**
         * Follows declaration order, so moving an entry moves its tab.
         */
        val ORDER = values().toList()
        /**
         * The when has no else, so adding a VaultCategory will not compile until it is given a tab
         * here.
         */
        fun of(category: VaultCategory): KeyboardTab = when (category) {
            VaultCategory.Identity -> Identity
            VaultCategory.Financial -> Financial
            VaultCategory.Contact -> Contact
            VaultCategory.Address -> Address
            VaultCategory.Location -> Location
            // Files share the Docs tab with Documents.
            VaultCategory.Files -> Docs
            VaultCategory.Documents -> Docs
            VaultCategory.Snippet -> Text
        }
    }
}
