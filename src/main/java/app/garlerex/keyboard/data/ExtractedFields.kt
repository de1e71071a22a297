package app.garlerex.keyboard.data

/**
 * Fields extracted from a scanned document. Every field defaults to "", so
 * callers that set only number/name/nationality/dob/expiry need nothing else.
 */
data class ExtractedFields(
    var number: String = "", var name: String = "",
    var nationality: String = "", var dob: String = "", var expiry: String = "",
    // Title guessed from the name; not counted by [any].
    var guessedTitle: String = "",
    var personalNumber: String = "",
    var issueDate: String = "",
    var placeOfBirth: String = "",
    var sex: String = "",
    var issuingAuthority: String = "",
    var addressLines: String = "",
    var iban: String = "", var accountNumber: String = "", var sortCode: String = "",
    var phone: String = "", var email: String = ""
) {
    /** True when any field other than [guessedTitle] is non-empty. */
    val any: Boolean
        get() = number.isNotEmpty() || name.isNotEmpty() ||
            nationality.isNotEmpty() || dob.isNotEmpty() || expiry.isNotEmpty() ||
            personalNumber.isNotEmpty() || issueDate.isNotEmpty() ||
            placeOfBirth.isNotEmpty() || sex.isNotEmpty() || issuingAuthority.isNotEmpty() ||
            addressLines.isNotEmpty() || iban.isNotEmpty() || accountNumber.isNotEmpty() ||
            sortCode.isNotEmpty() || phone.isNotEmpty() || email.isNotEmpty()
}
