/*
 * Classifies autofill target fields into kinds. Each kind maps to the vault categories its value
 * may be drawn from and to the lowercase label keywords that suggest it. Both properties are
 * exhaustive when-expressions, so adding a constant forces an entry in each.
 */
package app.garlerex.keyboard.autofill

import app.garlerex.keyboard.model.VaultCategory

enum class AutofillFieldKind {
    Name,
    Phone,
    Email,
    PostalAddress,
    PostalCode,
    Username,
    Iban,
    Passport,
    EmiratesId,
    NationalId,
    Licence,
    DateOfBirth,
    Expiry,
    CardNumber,
    CardExpiry,
    CardSecurityCode;

    /**
     * A kind can span several categories. Expiry, for example, lists Identity, Documents and
     * Financial, because documents and cards both carry expiry dates.
     */
    val categories: List<VaultCategory>
        get() = when (this) {
            Name -> listOf(VaultCategory.Identity, VaultCategory.Contact)
            Phone, Email, Username -> listOf(VaultCategory.Contact)
            PostalAddress, PostalCode -> listOf(VaultCategory.Address)
            Iban, CardNumber, CardExpiry, CardSecurityCode -> listOf(VaultCategory.Financial)
            Passport, EmiratesId, NationalId, Licence -> listOf(VaultCategory.Identity, VaultCategory.Documents)
            DateOfBirth -> listOf(VaultCategory.Identity)
            Expiry -> listOf(VaultCategory.Identity, VaultCategory.Documents, VaultCategory.Financial)
        }

    /**
     * Keywords overlap between kinds: "expiry" and "expiration" appear under both CardExpiry and
     * Expiry, and Name's "name" is contained in Username's "username" and "user name".
     */
    val labelKeywords: List<String>
        get() = when (this) {
            Name -> listOf("name")
            Phone -> listOf("phone", "mobile", "tel")
            Email -> listOf("email", "e-mail")
            Username -> listOf("username", "user id", "user name")
            PostalAddress -> listOf("address", "street")
            PostalCode -> listOf("postal", "postcode", "zip")
            Iban -> listOf("iban", "account number", "bank")
            CardNumber -> listOf("card number", "card", "visa", "mastercard", "amex")
            CardExpiry -> listOf("expiry date", "expiry", "expiration")
            CardSecurityCode -> listOf("security code", "cvv", "cvc")
            Passport -> listOf("passport")
            EmiratesId -> listOf("emirates id", "emirates", "eid")
            NationalId -> listOf("national id", "national", "id number")
            Licence -> listOf("licence", "license", "driving")
            DateOfBirth -> listOf("date of birth", "dob", "birth")
            Expiry -> listOf("expiry", "expiration", "expires", "valid until")
        }
}
