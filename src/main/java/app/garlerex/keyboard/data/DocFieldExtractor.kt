/*
 * Reads lines of text from an identity, licence or bank document and fills an ExtractedFields with
 * a guessed title and field values. Most fields come from value, which finds a label in a line and
 * takes the cleaned text after it or else the next line. When labels give nothing, regex scans of
 * the joined text and numbered driving-licence lines fill the gaps. clean normalises every
 * captured piece, and IBAN candidates must pass the mod-97 check in isValidIBAN. The object keeps
 * no state, so each call stands alone.
 */
package app.garlerex.keyboard.data

/**
 * Parses text lines into structured document fields.
 */
object DocFieldExtractor {

    fun extract(lines: List<String>): ExtractedFields {
        val f = ExtractedFields()
        val joined = lines.joinToString("\n")
        val lower = joined.lowercase()

        // Detect document type first.
        if (lower.contains("driving") || lower.contains("licence") || lower.contains("license")) f.guessedTitle = "Driving Licence"
        // Later checks overwrite earlier ones, so text containing both "licence" and "passport"
        // ends as Passport, and any Emirates ID keyword wins over all the others.
        if (lower.contains("passport")) f.guessedTitle = "Passport"
        if (lower.contains("residence") || lower.contains("residency") || lower.contains("visa")) f.guessedTitle = "Residence Visa"
        if (lower.contains("united arab emirates") || lower.contains("resident identity") ||
            lower.contains("id number") || lower.contains("identity card")) f.guessedTitle = "Emirates ID"

        // UAE Emirates ID: 784-XXXX-XXXXXXX-X
        firstMatch("784[\\s\\-]?\\d{4}[\\s\\-]?\\d{7}[\\s\\-]?\\d", joined)?.let { m ->
            val digits = m.filter { it.isDigit() }
            if (digits.length == 15) {
                // The regex allows exactly 3+4+7+1 digits, so "784 1990 1234567 1" is reformatted
                // as "784-1990-1234567-1".
                f.number = "${digits.substring(0, 3)}-${digits.substring(3, 7)}-${digits.substring(7, 14)}-${digits.substring(14)}"
            }
        }
        if (f.number.isEmpty()) {
            // Labels are found by substring search, so "no." can match inside any line; value
            // scans line by line first, so an earlier line with "no." beats a later "id number".
            f.number = value(listOf("id number", "card number", "licence no", "license no", "document no", "passport no", "no."), lines)
        }
        // "name" also matches inside words such as "Surname", and the first such line is used.
        f.name = validName(value(listOf("name"), lines))
        f.nationality = value(listOf("nationality"), lines)
        // "birth" also hits a "place of birth" line, but datePreferred makes clean keep only a
        // date, so a place name there yields nothing.
        f.dob = value(listOf("date of birth", "d.o.b", "dob", "birth"), lines, datePreferred = true)
        f.expiry = value(listOf("date of expiry", "expiry date", "expiry", "expires", "valid until", "valid to"), lines, datePreferred = true)

        // Driving licence numbered fields
        if (f.guessedTitle == "Driving Licence") {
            if (f.number.isEmpty()) f.number = dlField("5", lines)
            if (f.dob.isEmpty()) f.dob = dlField("3", lines, datePreferred = true)
            if (f.expiry.isEmpty()) f.expiry = dlField("4b", lines, datePreferred = true)
            if (f.name.isEmpty()) {
                // Field 2 text is placed before field 1 text, and either part may be missing.
                val parts = listOf(dlField("2", lines), dlField("1", lines)).filter { it.isNotEmpty() }
                f.name = validName(parts.joinToString(" "))
            }
        }

        f.issueDate = value(listOf("issuing date", "issue date", "date of issue"), lines, datePreferred = true)
        f.placeOfBirth = value(listOf("place of birth", "pob"), lines)
        f.sex = normalizedSex(value(listOf("sex", "gender"), lines))
        f.issuingAuthority = value(listOf("issuing authority", "authority", "issued by"), lines)
        if (f.guessedTitle == "Driving Licence" && f.issuingAuthority.isEmpty()) f.issuingAuthority = dlField("4c", lines)
        f.addressLines = addressBlock(lines)
        f.personalNumber = detectPersonalNumber(joined)
        // With an Emirates ID both values come from the same regex, so the duplicate is cleared
        // here.
        if (f.personalNumber.isNotEmpty() && f.personalNumber == f.number) f.personalNumber = ""
        f.iban = detectIBAN(lines)
        f.sortCode = value(listOf("sort code"), lines)
        f.accountNumber = value(listOf("account number", "account no", "acc no"), lines)
        f.phone = value(listOf("phone", "mobile", "telephone", "tel"), lines)
        // Fallback: a plus sign followed by 7 to 15 digits, with no separators allowed.
        if (f.phone.isEmpty()) firstMatch("\\+\\d{7,15}", joined)?.let { f.phone = it }
        firstMatch("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", joined, ignoreCase = true)?.let { f.email = it }
        return f
    }

    /** Driving licence fields written with a leading field number, e.g. "3. DD.MM.YY". */
    private fun dlField(prefix: String, lines: List<String>, datePreferred: Boolean = false): String {
        // The separator class must follow the prefix directly, so prefix "1" matches "1. SMITH"
        // but not "12. SMITH", and IGNORE_CASE lets "4b" match "4B".
        val re = "^\\s*${Regex.escape(prefix)}[\\.\\)\\s]+(.+)$".toRegex(RegexOption.IGNORE_CASE)
        for (line in lines) {
            re.find(line)?.let { val c = clean(it.groupValues[1], datePreferred); if (c.isNotEmpty()) return c }
        }
        return ""
    }

    private fun detectPersonalNumber(text: String): String {
        // Patterns are tried in order and the first hit wins: the Emirates ID form, then a
        // ten-digit run starting with 2 and not inside a longer digit run, then the letter-digit
        // form on uppercased text.
        firstMatch("784[\\s\\-]?\\d{4}[\\s\\-]?\\d{7}[\\s\\-]?\\d", text)?.let { val d = it.filter { c -> c.isDigit() }; if (d.length == 15) return "${d.substring(0,3)}-${d.substring(3,7)}-${d.substring(7,14)}-${d.substring(14)}" }
        // Ten digits starting with 2
        firstMatch("(?<!\\d)2\\d{9}(?!\\d)", text)?.let { return it }
        // Five letters, six digits, two letters, a digit, two letters
        firstMatch("\\b[A-Z]{5}\\d{6}[A-Z]{2}\\d[A-Z]{2}\\b", text.uppercase(), ignoreCase = false)?.let { return it }
        return ""
    }

    private fun detectIBAN(lines: List<String>): String {
        val labelled = value(listOf("iban"), lines).replace(" ", "").uppercase()
        if (isValidIBAN(labelled)) return labelled
        // Joining with spaces and then stripping them lets an IBAN split across lines match. A span
        // that swallows neighbouring text is cut back until it passes the checksum, and every
        // later start is tried too.
        val joined = lines.joinToString(" ").uppercase().replace(" ", "")
        // The capture inside a zero-width lookahead yields a candidate at every start position,
        // including overlapping ones.
        for (m in Regex("(?=([A-Z]{2}\\d{2}[A-Z0-9]{11,30}))").findAll(joined)) {
            val span = m.groupValues[1]
            (span.length downTo 15).map { span.take(it) }.firstOrNull { isValidIBAN(it) }?.let { return it }
        }
        return ""
    }

    fun isValidIBAN(raw: String): Boolean {
        // Non-alphanumerics are stripped, so "GB82 WEST 1234" is checked as "GB82WEST1234".
        val c = raw.uppercase().filter { it.isLetterOrDigit() }
        if (c.length < 15 || c.length > 34) return false
        if (!c.take(2).all { it.isLetter() }) return false
        // The first four characters move to the end before the remainder is computed.
        val r = c.substring(4) + c.substring(0, 4)
        var rem = 0
        for (ch in r) {
            val v = if (ch.isDigit()) ch - '0' else { val x = ch.code; if (x in ('A'.code..'Z'.code)) x - 'A'.code + 10 else return false }
            // Letters map to 10 through 35 and are fed one decimal digit at a time, so 'G' becomes
            // 16 and goes in as 1 then 6; rem stays below 97, so no big integer is needed.
            for (k in v.toString()) rem = (rem * 10 + (k - '0')) % 97
        }
        return rem == 1
    }

    private fun normalizedSex(sex: String): String {
        val s = sex.trim()
        if (s.isEmpty()) return ""
        val first = s.take(1).uppercase()
        // Only the first letter is kept for M or F, so "male" gives "M", "Female" gives "F", and
        // anything else is returned trimmed.
        return if (first == "M" || first == "F") first else s
    }

    private fun addressBlock(lines: List<String>): String {
        val stops = listOf("date of birth", "d.o.b", "dob", "birth", "nationality", "date of expiry", "expiry date", "expiry", "expires", "valid until", "valid to", "issuing date", "issue date", "date of issue", "place of birth", "pob", "sex", "gender", "issuing authority", "authority", "issued by", "id number", "card number", "licence no", "license no", "document no", "passport no", "iban", "sort code", "account number", "account no", "phone", "tel", "mobile", "telephone")
        for (i in lines.indices) {
            val line = lines[i]
            val lower = line.lowercase()
            val idx = lower.indexOf("address")
            if (idx < 0) continue
            // 7 is the length of "address", so the text after the word is kept.
            val after = if (idx + 7 <= line.length) line.substring(idx + 7) else ""
            val parts = mutableListOf<String>()
            val firstClean = clean(after, datePreferred = false)
            if (firstClean.isNotEmpty()) parts.add(firstClean)
            var j = i + 1
            // At most four parts are kept, counting the text on the "address" line itself.
            while (j < lines.size && parts.size < 4) {
                val next = lines[j]
                val nl = next.lowercase()
                if (nl.trim().isEmpty()) break
                // Labels match as whole words, so "Middlesex" or "Castelford" don't end the block.
                if (stops.any { Regex("\\b${Regex.escape(it)}\\b").containsMatchIn(nl) }) break
                // Example: "Address: 12 High St", "Leeds", "DOB 01/02/90" yields "12 High
                // St\nLeeds", because "dob" matches as a whole word.
                val c = clean(next, datePreferred = false)
                if (c.isEmpty()) break
                parts.add(c); j++
            }
            // An empty block keeps searching later "address" lines.
            if (parts.isNotEmpty()) return parts.joinToString("\n")
        }
        return ""
    }

    private fun value(labels: List<String>, lines: List<String>, datePreferred: Boolean = false): String {
        for (i in lines.indices) {
            val line = lines[i]
            val lower = line.lowercase()
            for (label in labels) {
                val idx = lower.indexOf(label)
                if (idx < 0) continue
                val after = if (idx + label.length <= line.length) line.substring(idx + label.length) else ""
                // With datePreferred, text after the label that holds no date is discarded, and
                // the next line is tried instead.
                val inline = clean(after, datePreferred)
                if (inline.isNotEmpty()) return inline
                if (i + 1 < lines.size) {
                    val next = clean(lines[i + 1], datePreferred)
                    if (next.isNotEmpty()) return next
                }
            }
        }
        return ""
    }

    private fun clean(s: String, datePreferred: Boolean): String {
        // Drop Arabic script characters and trim separator residue.
        val noArabic = s.filter { it.code !in 0x0600..0x06FF && it.code !in 0x0750..0x077F }
        val trimmed = noArabic.trim(' ', ':', '.', '\t', '–', '—', '-', '/')
        if (datePreferred) {
            val date = firstMatch("\\d{1,2}[/.\\-]\\d{1,2}[/.\\-]\\d{2,4}", trimmed)
            // The first date-like run is kept and its separators become slashes, so "01.02.1990"
            // becomes "01/02/1990"; no date gives "".
            return date?.replace(".", "/")?.replace("-", "/") ?: ""
        }
        // Runs of spaces and tabs collapse to single spaces.
        return trimmed.split(Regex("[ \t]+")).filter { it.isNotEmpty() }.joinToString(" ").trim()
    }

    private fun validName(s: String): String {
        // A name needs at least two letters; numbers and separators alone are not names.
        val letterCount = s.count { it.isLetter() }
        return if (letterCount < 2) "" else s
    }

    private fun firstMatch(re: String, text: String, ignoreCase: Boolean = false): String? {
        // The pattern is compiled on every call, and only the whole match is returned, never a
        // group.
        val r = if (ignoreCase) re.toRegex(RegexOption.IGNORE_CASE) else re.toRegex()
        return r.find(text)?.value
    }
}
