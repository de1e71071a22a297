package app.garlerex.keyboard.autofill

import app.garlerex.keyboard.model.VaultItem

/**
 * Pure, deterministic field classifier + candidate ranker. No Android.
 * The service passes a node's autofill/hint strings; this maps them to an [AutofillFieldKind]
 * and ranks vault items against it.
 */
object AutofillFieldMatcher {

    // The hint strings are named constants; they equal the Android `View.AUTOFILL_HINT_*` values.
    private const val HINT_USERNAME = "username"
    private const val HINT_EMAIL = "emailAddress"
    private const val HINT_PHONE = "phone"
    private const val HINT_NAME = "name"
    private const val HINT_POSTAL_ADDRESS = "postalAddress"
    private const val HINT_POSTAL_CODE = "postalCode"
    private const val HINT_CREDIT_CARD_NUMBER = "creditCardNumber"
    private const val HINT_CREDIT_CARD_SECURITY_CODE = "creditCardSecurityCode"
    private const val HINT_CREDIT_CARD_EXPIRATION_DATE = "creditCardExpirationDate"

    /** Split a snake/camel/kebab/space token (e.g. `cardNumber`, `iban-number`) into lowercase words. */
    private fun tokenize(text: String): List<String> =
        text.replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), "_")
            .split(Regex("[^A-Za-z0-9]+"))
            .filter { it.isNotBlank() }
            .map { it.lowercase() }

    // Free-string heuristics over the option entry + the node's hint text. Matched by
    // substring FIRST (precise values — `iban`, `passport`, `expiry` … — rarely appear inside
    // an unrelated word), then by whole-token equality with `eid`/`id` so a plain `id` never
    // swallows any field that merely *contains* "id" (`did`, `wide`, `paid`, `droid` …) the way
    // a raw substring match would. Order matters: the first matching kind wins.
    private val SUBSTRING_HEURISTICS: List<Pair<AutofillFieldKind, List<String>>> = listOf(
        AutofillFieldKind.Iban to listOf("iban"),
        AutofillFieldKind.Passport to listOf("passport"),
        AutofillFieldKind.EmiratesId to listOf("emirates"),
        AutofillFieldKind.Licence to listOf("licence", "license"),
        AutofillFieldKind.DateOfBirth to listOf("dob", "birth"),
        AutofillFieldKind.Expiry to listOf("expiry", "expiration", "expire"),
        AutofillFieldKind.NationalId to listOf("national"),
        AutofillFieldKind.CardSecurityCode to listOf("cvv", "cvc", "security code", "securitycode"),
        AutofillFieldKind.CardNumber to listOf("cardnumber", "card number", "card_number", "creditcard", "credit_card"),
    )

    /**
     * Runs only after every substring key has missed. "eid" is checked before "id", so a
     * standalone "eid" token maps to EmiratesId rather than NationalId.
     */
    private val TOKEN_HEURISTICS: List<Pair<AutofillFieldKind, List<String>>> = listOf(
        AutofillFieldKind.EmiratesId to listOf("eid"),
        AutofillFieldKind.NationalId to listOf("id"),
    )

    /** Classify a node to a kind, or null if we have no opinion (pass through). */
    fun classify(hints: List<String>, idEntry: String?, hintText: String?): AutofillFieldKind? {
        // Platform hints win over free text. The first recognised hint in list order decides, and
        // unknown hints fall through to the heuristics.
        for (hint in hints) {
            when (hint) {
                HINT_USERNAME -> return AutofillFieldKind.Username
                HINT_EMAIL -> return AutofillFieldKind.Email
                HINT_PHONE -> return AutofillFieldKind.Phone
                HINT_NAME -> return AutofillFieldKind.Name
                HINT_POSTAL_ADDRESS -> return AutofillFieldKind.PostalAddress
                HINT_POSTAL_CODE -> return AutofillFieldKind.PostalCode
                HINT_CREDIT_CARD_NUMBER -> return AutofillFieldKind.CardNumber
                HINT_CREDIT_CARD_SECURITY_CODE -> return AutofillFieldKind.CardSecurityCode
                HINT_CREDIT_CARD_EXPIRATION_DATE -> return AutofillFieldKind.CardExpiry
            }
        }
        // With both idEntry and hintText null there is nothing to inspect, so the result is no
        // opinion.
        val free = listOfNotNull(idEntry, hintText).map { it.lowercase() }
        if (free.isEmpty()) return null
        // Pass 1 — substring match over the raw strings.
        for ((kind, keys) in SUBSTRING_HEURISTICS) {
            // Both sides are lowercase here: free is lowercased above, and the keys are written in
            // lowercase.
            if (keys.any { key -> free.any { it.contains(key) } }) return kind
        }
        // Pass 2 — whole-token match, so the bare `id` only fires on a standalone "id"/"eid".
        val tokens = listOfNotNull(idEntry, hintText).flatMap { tokenize(it) }.toSet()
        // Tokens come from tokenize. For example, "passengerId" yields "passenger" and "id" and
        // maps to NationalId, while "paid" yields only "paid" and matches nothing.
        for ((kind, keys) in TOKEN_HEURISTICS) {
            if (keys.any { key -> key in tokens }) return kind
        }
        return null
    }

    /**
     * Score one [item] against [kind]; higher is better, 0 means no match. A keyword match
     * outranks a category match; [VaultItem.pinned] items get a small tiebreak boost.
     */
    fun score(item: VaultItem, kind: AutofillFieldKind): Int {
        // A keyword hit (20) always outranks a category-only match, which scores at most 10.
        // Category rank 0 scores 10 and rank 2 scores 8, so keyword plus rank 1 plus pinned is 20
        // + 9 + 1 = 30.
        val categoryRank = kind.categories.indexOf(item.category)
        val categoryScore = if (categoryRank >= 0) 10 - categoryRank else 0
        val label = item.label.lowercase()
        val group = item.group?.lowercase().orEmpty()
        val keywordHit = kind.labelKeywords.any { it in label || it in group }
        val base = categoryScore + if (keywordHit) 20 else 0
        // The pinned boost is added only to items that already match, so pinning never makes an
        // unrelated item a candidate.
        if (base == 0) return 0
        return base + if (item.pinned) 1 else 0
    }

    /** Rank [items] for [kind], best first, capped to [limit]. */
    fun candidates(kind: AutofillFieldKind, items: List<VaultItem>, limit: Int = 5): List<VaultItem> =
        items.asSequence()
            .map { it to score(it, kind) }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<VaultItem, Int>> { it.second }.thenBy { it.first.label.lowercase() })
            .map { it.first }
            .take(limit)
            .toList()
}
