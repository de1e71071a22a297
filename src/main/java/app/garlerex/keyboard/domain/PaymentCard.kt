package app.garlerex.keyboard.domain

/**
 * Payment-card helpers: grouping, validation, brand detection, and masking
 * live in this one place.
 */
object PaymentCard {
    enum class Brand(val display: String) {
        Visa("Visa"),
        Mastercard("Mastercard"),
        Amex("Amex"),
        Unknown("Card");
    }

    /** Placeholder shown in place of a card verification value. */
    const val MASKED_CVV = "•••"

    fun digitsOnly(raw: String): String = raw.filter(Char::isDigit)

    /** Visa, Mastercard, and Amex detection by canonical issuer prefixes. */
    fun detectBrand(number: String): Brand {
        val digits = digitsOnly(number)
        if (digits.isEmpty()) return Brand.Unknown
        // Short input is padded with zeros. For example, "5" becomes 50 and is not Mastercard yet,
        // and "22" becomes 2200, which stays out of 2221..2720 until four digits are typed.
        val firstTwo = digits.take(2).padEnd(2, '0').toIntOrNull() ?: 0
        val firstFour = digits.take(4).padEnd(4, '0').toIntOrNull() ?: 0
        return when {
            // Order matters: a leading 4 always wins before the numeric ranges are checked.
            digits.startsWith("4") -> Brand.Visa
            firstTwo in 51..55 || firstFour in 2221..2720 -> Brand.Mastercard
            firstTwo == 34 || firstTwo == 37 -> Brand.Amex
            else -> Brand.Unknown
        }
    }

    /**
     * Luhn checksum sanity check, not a cryptographic check: enough to catch a typo
     * in a card number. Does not call anything online.
     */
    fun isLuhnValid(number: String): Boolean {
        val digits = digitsOnly(number)
        // Fewer than eight digits is always invalid, even if the checksum would pass.
        if (digits.length < 8) return false
        var sum = 0
        var doubleNext = false
        // Doubling starts with the second digit from the right.
        for (i in digits.indices.reversed()) {
            var d = digits[i] - '0'
            if (doubleNext) {
                d *= 2
                // Subtracting 9 gives the digit sum of the doubled value. For example, 7 doubles
                // to 14, and 14 - 9 = 5 = 1 + 4. "79927398713" sums to 70 and is valid.
                if (d > 9) d -= 9
            }
            sum += d
            doubleNext = !doubleNext
        }
        return sum % 10 == 0
    }

    /** Groups digits the way the card shows them: Amex 4-6-5, everything else 4-4-4-4. */
    fun grouped(number: String, brand: Brand = detectBrand(number)): String {
        val digits = digitsOnly(number)
        val groups = when (brand) {
            Brand.Amex -> intArrayOf(4, 6, 5)
            else -> intArrayOf(4, 4, 4, 4)
        }
        val out = StringBuilder()
        var index = 0
        for (size in groups) {
            // Stops once the digits run out, so partial input gets no trailing space.
            if (index >= digits.length) break
            if (out.isNotEmpty()) out.append(' ')
            val end = minOf(index + size, digits.length)
            out.append(digits, index, end)
            index = end
        }
        // Digits beyond the brand's groups form one extra group. For example, 17 Visa digits give
        // "4444 4444 4444 4444 4".
        if (index < digits.length) {
            if (out.isNotEmpty()) out.append(' ')
            out.append(digits, index, digits.length)
        }
        return out.toString()
    }

    /** Last four digits, or all of them when there are four or fewer. */
    fun last4(number: String): String {
        val digits = digitsOnly(number)
        return if (digits.length <= 4) digits else digits.takeLast(4)
    }

    /** Masked title showing only the brand and the last four digits. */
    fun maskedTitle(number: String, brand: Brand = detectBrand(number)): String {
        val tail = last4(number)
        return if (tail.isEmpty()) "${brand.display} card" else "${brand.display} •••• $tail"
    }

    fun isValidCvv(cvv: String, brand: Brand): Boolean {
        val digits = digitsOnly(cvv)
        return if (brand == Brand.Amex) digits.length == 4 else digits.length == 3
    }

    /** Formats up to four digits as MM/YY. */
    fun formatExpiry(rawDigits: String): String {
        val digits = digitsOnly(rawDigits).take(4)
        // "1" stays "1" and "123" becomes "12/3". Digits past the fourth are dropped.
        return if (digits.length <= 2) digits else "${digits.take(2)}/${digits.drop(2)}"
    }

    /** Digit offsets where a display space goes, needed by the cursor offset mapping. */
    fun groupBoundaries(brand: Brand): List<Int> {
        val groups = when (brand) {
            Brand.Amex -> intArrayOf(4, 6, 5)
            else -> intArrayOf(4, 4, 4, 4)
        }
        val boundaries = mutableListOf<Int>()
        var index = 0
        for (size in groups) {
            index += size
            boundaries += index
        }
        // The end of the last group gets no space: Amex gives [4, 10] and others give [4, 8, 12].
        return boundaries.dropLast(1)
    }

    /**
     * Maps a cursor offset within [digits] to the corresponding offset in the
     * grouped display: an offset exactly at a group boundary lands *after* the
     * space when more digits follow.
     */
    fun originalToDisplayedOffset(digits: String, offset: Int, brand: Brand = detectBrand(digits)): Int {
        var spacesBefore = 0
        for (boundary in groupBoundaries(brand)) {
            // A boundary equal to the offset counts only when more digits follow. This matches
            // grouped(): with "41112", offset 4 maps to 5, but with "4111", offset 4 stays 4.
            if (boundary < offset || (boundary == offset && boundary < digits.length)) spacesBefore++
        }
        return offset + spacesBefore
    }

    /** Valid-looking MM/YY: month 01-12. */
    fun isPlausibleExpiry(expiry: String): Boolean {
        // Trimmed input must be exactly two digits, a slash, and two digits. Only the month is
        // range-checked.
        val m = Regex("""^(\d{2})/(\d{2})$""").matchEntire(expiry.trim()) ?: return false
        val month = m.groupValues[1].toIntOrNull() ?: return false
        return month in 1..12
    }
}
