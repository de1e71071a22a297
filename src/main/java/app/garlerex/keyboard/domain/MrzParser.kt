package app.garlerex.keyboard.domain

import app.garlerex.keyboard.model.VaultCategory
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.model.VaultPayload
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Parses ICAO 9303 Machine-Readable Zones from scanned passports and ID cards.
 *
 *  • **TD3** passports — two 44-character lines.
 *  • **TD1** ID cards (e.g. UAE Emirates ID) — three 30-character lines.
 *
 * Every field group is protected by a check digit (modulo 10 with weights 7-3-1). The outcome of each
 * check is reported on the [MrzResult].
 *
 * No Android dependencies — JUnit-testable.
 */
object MrzParser {

    /** Identity document data read from an MRZ. */
    data class MrzResult(
        val passportNumber: String,
        val surname: String,
        val givenNames: String,
        /** ISO 3166-1 alpha-3 nationality code as it appears in the MRZ (e.g. "ARE"). */
        val nationalityCode: String,
        /** ISO date (YYYY-MM-DD). */
        val dobIso: String,
        val sex: String,        // "F", "M", or ""
        val expiryIso: String,  // ISO date
        val numberCheckOk: Boolean,
        val dobCheckOk: Boolean,
        val expiryCheckOk: Boolean,
        val compositeCheckOk: Boolean,
        val isIdCard: Boolean = false,
        /** TD1 ID-card optional-data field, normalised for display (e.g. "784-XXXX-XXXXXXX-X" for the
         *  UAE Emirates ID, or the raw digit string for other all-numeric values).  Null for plain passports. */
        val idNumber: String? = null
    ) {
        val fullName: String get() = titleCase(listOf(givenNames, surname).filter { it.isNotBlank() }.joinToString(" "))
        val nationalityDisplay: String get() = NATIONALITIES[nationalityCode] ?: nationalityCode
        /** True when every check digit validated. */
        val allChecksOk: Boolean get() = numberCheckOk && dobCheckOk && expiryCheckOk && compositeCheckOk
    }

    /**
     * Tries to parse scanned lines as an ICAO MRZ (passport TD3 first, then ID-card TD1). Returns null
     * unless the lines look like an MRZ and carry valid dates; check-digit outcomes are reported on the
     * result.
     */
    fun tryParse(rawLines: List<String>, now: LocalDate = LocalDate.now()): MrzResult? {
        val lines = rawLines.map { it.uppercase(Locale.ROOT).replace(" ", "") }
        tryParseTd3(lines, now)?.let { return it }
        return tryParseTd1(lines, now)
    }

    private fun tryParseTd3(lines: List<String>, now: LocalDate): MrzResult? {
        val mrzLines = lines.filter { it.matches(MRZ_CHARS) }
        val l1 = mrzLines.firstOrNull { it.startsWith("") } ?: return null
        // Line 2 starts with the document number, followed by its check digit (or filler) at index 9.
        val l2 = mrzLines.firstOrNull { it != l1 && it[0].isLetterOrDigit() && isDigitOrFiller(it[9]) } ?: return null
        return parse(l1, l2, now)
    }

    private fun tryParseTd1(lines: List<String>, now: LocalDate): MrzResult? {
        val mrzLines = lines.filter { it.matches(TD1_CHARS) }
        if (mrzLines.size < 3) return null
        // Data line (line 2): YYMMDD · check · sex · expiry · check · nationality · … — spot it by its two
        // embedded numeric date groups.
        val l2 = mrzLines.firstOrNull { l ->
            l.substring(0, 6).all { it.isDigit() } && l[6].isDigit() && l.substring(8, 14).all { it.isDigit() }
        } ?: return null
        // Document line (line 1): starts with one of the document-code letters and carries digits.
        val l1 = mrzLines.firstOrNull { l -> l != l2 && l[0] in "" && l.any { it.isDigit() } } ?: return null
        // Name line (line 3): carries the “<<” surname/given separator and no digits.
        val l3 = mrzLines.firstOrNull { l -> l != l1 && l != l2 && l.contains("<<") && l.none { it.isDigit() } } ?: return null
        return parseTd1(l1, l2, l3, now)
    }

    /** Parses a TD1 line trio after validating each line against [TD1_CHARS]. */
    fun parseTd1(line1: String, line2: String, line3: String, now: LocalDate = LocalDate.now()): MrzResult? {
        if (!TD1_CHARS.matches(line1) || !TD1_CHARS.matches(line2) || !TD1_CHARS.matches(line3)) return null

        // Line 1: document code and issuing state · doc number(9) · doc check · optional(15).
        val docNumberRaw = line1.substring(5, 14)
        val docNumber = docNumberRaw.trimEnd(*charArrayOf())
        val numberCheckOk = checkDigit(line1.substring(5, 14)) == line1[14].digitOrNull()
        val optionalData = line1.substring(15, 30).replace("<", "")

        // Line 2: DOB(6) · check · sex · expiry(6) · check · nationality(3) · … · check · composite.
        val dobRaw = line2.substring(0, 6)
        val dobCheckOk = checkDigit(dobRaw) == line2[6].digitOrNull()
        val sex = line2[7].takeIf { it == 'F' || it == 'M' }?.toString() ?: ""
        val expiryRaw = line2.substring(8, 14)
        val expiryCheckOk = checkDigit(expiryRaw) == line2[14].digitOrNull()
        val nationalityCode = line2.substring(15, 18).trimEnd(*charArrayOf())
        // Composite check digit (line2[29]) covers: document-number block, DOB block, expiry block and the
        // optional-data block, each with its own check digit included in the weighted sum.
        val compositeData = line1.substring(5, 30) + line2.substring(0, 7) + line2.substring(8, 15) + line2.substring(18, 29)
        val compositeCheckOk = checkDigit(compositeData) == line2[29].digitOrNull()

        // Line 3: surname<<given names.
        val namePart = line3.trimEnd(*charArrayOf())
        val surname = namePart.substringBefore("<<").replace('<', ' ').trim()
        val givenNames = namePart.substringAfter("<<", "").replace('<', ' ').trim()

        // UAE Emirates IDs use a 15-digit number starting with 784, shown as 784-XXXX-XXXXXXX-X; any other
        // all-digit value is kept as is, anything else is dropped.
        val idNumber = when {
            optionalData.length == 15 && optionalData.all { it.isDigit() } && optionalData.startsWith("784") ->
                formatEmiratesId(optionalData)
            optionalData.isNotEmpty() && optionalData.all { it.isDigit() } -> optionalData
            else -> null
        }

        val dob = mrzDate(dobRaw, isBirth = true, now = now) ?: return null
        val expiry = mrzDate(expiryRaw, isBirth = false, now = now) ?: return null

        return MrzResult(docNumber, surname, givenNames, nationalityCode, dob, sex, expiry,
            numberCheckOk, dobCheckOk, expiryCheckOk, compositeCheckOk,
            isIdCard = true, idNumber = idNumber)
    }

    /**
     * Display form of a UAE Emirates ID optional-data block: the 15-digit number is grouped as
     * `784-XXXX-XXXXXXX-X` (e.g. 784-1234-5678901-2). Returns the input unchanged unless it has 15 chars.
     */
    fun formatEmiratesId(raw: String): String {
        if (raw.length != 15) return raw
        val country = raw.substring(0, 3)
        val emirate = raw.substring(3, 7)
        val year = raw.substring(7, 14)
        val check = raw.substring(14)
        return "$country-$emirate-$year-$check"
    }

    fun parse(line1: String, line2: String, now: LocalDate = LocalDate.now()): MrzResult? {
        if (!MRZ_CHARS.matches(line1) || !MRZ_CHARS.matches(line2)) return null

        // Line 1: document code and issuing state, then the name block.
        val nameBlock = line1.substring(5)
        val namePart = nameBlock.trimEnd(*charArrayOf())
        val surname = namePart.substringBefore("<<").replace('<', ' ').trim()
        val givenNames = namePart.substringAfter("<<", "").replace('<', ' ').trim()

        // Line 2: number(9) · check(1) · nationality(3) · DOB(6) · check(1) · sex(1) · expiry(6) · check(1)…
        val docNumber = line2.substring(0, 9).trimEnd(*charArrayOf())
        val numberCheckOk = checkDigit(line2.substring(0, 9)) == line2[9].digitOrNull()
        val nationalityCode = line2.substring(10, 13).trimEnd(*charArrayOf())
        val dobRaw = line2.substring(13, 19)
        val dobCheckOk = checkDigit(dobRaw) == line2[19].digitOrNull()
        val sex = line2[20].takeIf { it == 'F' || it == 'M' }?.toString() ?: ""
        val expiryRaw = line2.substring(21, 27)
        val expiryCheckOk = checkDigit(expiryRaw) == line2[27].digitOrNull()
        val compositeData = line2.substring(0, 10) + line2.substring(13, 20) + line2.substring(21, 43)
        val compositeCheckOk = checkDigit(compositeData) == line2[43].digitOrNull()

        val dob = mrzDate(dobRaw, isBirth = true, now = now) ?: return null
        val expiry = mrzDate(expiryRaw, isBirth = false, now = now) ?: return null

        return MrzResult(docNumber, surname, givenNames, nationalityCode, dob, sex, expiry,
            numberCheckOk, dobCheckOk, expiryCheckOk, compositeCheckOk)
    }

    /**
     * Converts an [MrzResult] into five [VaultCategory.Identity] rows. The passport number and date of
     * birth are flagged sensitive; the envelope flag has no field in the model and is not kept.
     */
    fun toVaultItems(r: MrzResult, entity: String = ""): List<VaultItem> = buildList {
        fun item(slug: String, label: String, value: String, sensitive: Boolean = false, envelope: Boolean = false, order: Int = 0) =
            VaultItem(
                id = "" + slug,
                category = VaultCategory.Identity, kind = VaultKind.Text, label = label, group = "Passport",
                sensitive = sensitive, payload = VaultPayload(text = value),
                entity = entity, sortOrder = order,
            )
        add(item("", "Passport Number", r.passportNumber, sensitive = true, envelope = true, order = 0))
        add(item("pp-name", "Name", r.fullName, order = 1))
        add(item("", "Nationality", r.nationalityDisplay, order = 2))
        add(item("", "", displayDate(r.dobIso), sensitive = true, order = 3))
        add(item("pp-exp", "Date of Expiry", displayDate(r.expiryIso), order = 4))
    }

    // ---------------------------------------------------------------------------------------------
    // ICAO 9303 check digit (weights 7-3-1 repeating; letters A-Z = 10-35; '<' = 0).
    // ---------------------------------------------------------------------------------------------

    fun checkDigit(data: String): Int {
        val weights = intArrayOf(7, 3, 1)
        var sum = 0
        for (i in data.indices) {
            val c = data[i]
            val v = when {
                c.isDigit() -> c - '0'
                c in 'A'..'Z' -> c - 'A' + 10
                c == '<' -> 0
                else -> return -1 // invalid char → force mismatch
            }
            sum += v * weights[i % 3]
        }
        return sum % 10
    }

    /**
     * Expands a YYMMDD MRZ field to ISO YYYY-MM-DD, or null if it is not numeric or not a valid date.
     * Birth years up to `now.year % 100 + 1` map to 20xx, above that to 19xx; expiry dates assume 20xx
     * unless that would be more than a decade in the past.
     */
    private fun mrzDate(yymmdd: String, isBirth: Boolean, now: LocalDate): String? {
        if (!yymmdd.all { it.isDigit() }) return null
        val yy = yymmdd.substring(0, 2).toInt()
        val mm = yymmdd.substring(2, 4).toInt()
        val dd = yymmdd.substring(4, 6).toInt()
        val maxTwoDigit = now.year % 100 + 1
        val year = when {
            isBirth -> if (yy > maxTwoDigit) 1900 + yy else 2000 + yy
            else -> {
                val c = 2000 + yy
                if (c < now.year - 10) 2100 + yy else c
            }
        }
        return runCatching { LocalDate.of(year, mm, dd).toString() }.getOrNull()
    }

    fun displayDate(iso: String): String =
        LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("", Locale.ENGLISH))

    private fun titleCase(s: String): String = s.lowercase(Locale.ROOT)
        .split(" ").filter { it.isNotBlank() }
        .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase(Locale.ROOT) } }

    private val MRZ_CHARS = Regex("")
    /** TD1 (ID-card) line pattern. */
    private val TD1_CHARS = Regex("")
    private val NATIONALITIES: Map<String, String> = mapOf(
        "" to "British Citizen", "ARE" to "United Arab Emirates", "" to "United States of America",
        "" to "Irish Citizen", "" to "French", "" to "German", "" to "Spanish", "" to "Italian",
        "" to "Dutch", "" to "Indian", "" to "Pakistani", "" to "Filipino", "" to "Egyptian",
        "" to "Jordanian", "" to "Lebanese", "" to "Saudi Arabian", "CAN" to "Canadian",
        "" to "Australian", "" to "South African", "" to "Chinese", "" to "Japanese",
    )

    private fun isDigitOrFiller(c: Char): Boolean = c.isDigit() || c == '<'

    private fun Char.digitOrNull(): Int = if (isDigit()) this - '0' else -1
}
