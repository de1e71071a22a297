/*
 * Builds an editable draft from a scanned photo or uploaded file, and derives from it what a save
 * would store. read picks the route by type: a PDF goes straight to draft, while an image goes
 * through the recognizer and its result arrives by callback. draft copies the original's bytes,
 * name and preview, merges the recognizer's machine-readable and printed fields, and marks each
 * filled field as verified or unverified. fields lists every value in one fixed order, and
 * tileFields and detailLines both derive from it.
 */
package app.garlerex.keyboard.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import java.util.UUID

/**
 * Turns a scanned photo or an uploaded file into a [ScanDraft] for the review sheet, and answers
 * which of its fields become keyboard tiles and detail lines when it is saved.
 */
object DocumentIntake {

    /**
     * Verified only for a field whose check digit passed; every other filled field is Unverified.
     */
    enum class FieldConfidence { Verified, Unverified }

    /** The optional fields the sheet lists once they hold a value or the user adds them. */
    enum class ExtraField(val key: String, val label: String) {
        /**
         * Each key equals the matching ScanDraft property name and is the key used in
         * fieldConfidence. The declaration order is the order in which the extras are listed.
         */
        PersonalNumber("personalNumber", "Personal number"),
        IssueDate("issueDate", "Issue date"),
        PlaceOfBirth("placeOfBirth", "Place of birth"),
        Sex("sex", "Sex"),
        IssuingAuthority("issuingAuthority", "Issuing authority"),
        AddressLines("addressLines", "Address"),
        Iban("iban", "IBAN"),
        AccountNumber("accountNumber", "Account number"),
        SortCode("sortCode", "Sort code"),
        Phone("phone", "Phone"),
        Email("email", "Email"),
    }

    /**
     * Every field has a default, so ScanDraft() is a blank draft with a fresh random id; draft
     * fills it in by copying.
     */
    data class ScanDraft(
        val id: String = UUID.randomUUID().toString(),
        val title: String = "",
        /** Whose document this is; null is the user's own. */
        val person: String? = null,
        val number: String = "",
        val nameOnDocument: String = "",
        val nationality: String = "",
        val dob: String = "",
        val expiry: String = "",
        val personalNumber: String = "",
        val issueDate: String = "",
        val placeOfBirth: String = "",
        val sex: String = "",
        val issuingAuthority: String = "",
        val addressLines: String = "",
        val iban: String = "",
        val accountNumber: String = "",
        val sortCode: String = "",
        val phone: String = "",
        val email: String = "",
        val mrzFound: Boolean = false,
        /** Every check digit of the machine-readable zone verified. */
        val checksOk: Boolean = false,
        /** Fields came from the printed text rather than a machine-readable zone. */
        val ocrFilled: Boolean = false,
        val fieldConfidence: Map<String, FieldConfidence> = emptyMap(),
        val manuallyAddedFields: Set<String> = emptySet(),
        val saveDetailsAsText: Boolean = true,
        val saveDocumentImage: Boolean = true,
        val originalData: ByteArray = ByteArray(0),
        val originalMime: String = "image/jpeg",
        val originalFileName: String? = null,
        val previewBitmap: Bitmap? = null,
        val qualityWarning: String? = null,
        val queueIndex: Int? = null,
        val queueTotal: Int? = null,
        val offerMergeWithPrevious: Boolean = false,
    ) {
        /**
         * This is an exact match on the type string that draft stored, which mimeOf sets to PDF
         * without a resolver type only for a .pdf ending.
         */
        val isPdf: Boolean get() = originalMime == "application/pdf"
    }

    /**
     * The when is exhaustive, so a new ExtraField won't compile until it gets a branch here.
     */
    fun extraValue(draft: ScanDraft, field: ExtraField): String = when (field) {
        ExtraField.PersonalNumber -> draft.personalNumber
        ExtraField.IssueDate -> draft.issueDate
        ExtraField.PlaceOfBirth -> draft.placeOfBirth
        ExtraField.Sex -> draft.sex
        ExtraField.IssuingAuthority -> draft.issuingAuthority
        ExtraField.AddressLines -> draft.addressLines
        ExtraField.Iban -> draft.iban
        ExtraField.AccountNumber -> draft.accountNumber
        ExtraField.SortCode -> draft.sortCode
        ExtraField.Phone -> draft.phone
        ExtraField.Email -> draft.email
    }

    /** (key, label, value) of every field the draft holds, main fields first, then the extras. */
    private fun fields(draft: ScanDraft): List<Triple<String, String, String>> = listOf(
        Triple("number", "Document number", draft.number),
        Triple("nameOnDocument", "Name on document", draft.nameOnDocument),
        Triple("nationality", "Nationality", draft.nationality),
        Triple("dob", "Date of birth", draft.dob),
        Triple("expiry", "Expiry date", draft.expiry),
    ) + ExtraField.values().map { Triple(it.key, it.label, extraValue(draft, it)) }

    /** The keyboard tiles a save adds: one per field with a value; blank fields are left out. */
    fun tileFields(draft: ScanDraft): List<Triple<String, String, String>> =
        fields(draft).map { (k, l, v) -> Triple(k, l, v.trim()) }.filter { it.third.isNotEmpty() }

    /** The composite's lines as (label with its separator, value), in the sheet's order. */
    fun detailLines(draft: ScanDraft): List<Pair<String, String>> =
        fields(draft).map { (_, label, value) -> "$label: " to value }

    /** A draft from what the recognizer read ([scan], null when nothing was read) and the original at [uri]. */
    fun draft(context: Context, uri: Uri, scan: ScanExtractor.ScanResult?): ScanDraft {
        val resolver = context.contentResolver
        // The whole original is read into memory. A stream that can't be opened leaves an empty
        // array instead of failing.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
        val mime = mimeOf(context, uri)
        // This is the provider's display name when the query works, otherwise the URI's last path
        // segment, which may also be null.
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment
        // Only image types get a preview. BitmapFactory returns null for bytes it can't decode,
        // and that also turns off the quality warning.
        val preview = if (mime.startsWith("image/")) BitmapFactory.decodeByteArray(bytes, 0, bytes.size) else null
        val printed = scan?.printed ?: ExtractedFields()
        // An empty value gets no confidence. A check of true gives Verified, while false or null
        // gives Unverified; null means no check digit, as for name and nationality.
        fun confidence(value: String, check: Boolean?) = when {
            value.isEmpty() -> null
            check == true -> FieldConfidence.Verified
            else -> FieldConfidence.Unverified
        }
        // The extras are built first so that extraValue can read them when the confidences are
        // worked out; the main fields are copied in afterwards.
        val extras = ScanDraft(
            personalNumber = printed.personalNumber,
            issueDate = printed.issueDate,
            placeOfBirth = printed.placeOfBirth,
            sex = printed.sex,
            issuingAuthority = printed.issuingAuthority,
            addressLines = printed.addressLines,
            iban = printed.iban,
            accountNumber = printed.accountNumber,
            sortCode = printed.sortCode,
            phone = printed.phone,
            email = printed.email,
        )
        // Without a scan the map is empty. Otherwise fields left empty are filtered out, so every
        // key present has a value and the !! after the filter cannot fail.
        val confidences = scan?.let {
            mapOf(
                "number" to confidence(it.number, it.numberCheckOk),
                "nameOnDocument" to confidence(it.name, null),
                "nationality" to confidence(it.nationality, null),
                "dob" to confidence(it.dob, it.dobCheckOk),
                "expiry" to confidence(it.expiry, it.expiryCheckOk),
            ) + ExtraField.values().associate { f -> f.key to confidence(extraValue(extras, f), null) }
        }.orEmpty().filterValues { it != null }.mapValues { it.value!! }
        // For checksOk, a check that wasn't reported (null) counts as passing; only an explicit
        // false, or no machine-readable zone, clears it. ocrFilled is true only when a scan ran,
        // found no machine-readable zone and still read something.
        return extras.copy(
            title = scan?.title.orEmpty(),
            number = scan?.number.orEmpty(),
            nameOnDocument = scan?.name.orEmpty(),
            nationality = scan?.nationality.orEmpty(),
            dob = scan?.dob.orEmpty(),
            expiry = scan?.expiry.orEmpty(),
            mrzFound = scan?.mrzFound == true,
            checksOk = scan?.mrzFound == true && scan.numberCheckOk != false && scan.dobCheckOk != false && scan.expiryCheckOk != false,
            ocrFilled = scan != null && !scan.mrzFound && (scan.any || printed.any),
            fieldConfidence = confidences,
            originalData = bytes,
            originalMime = mime,
            originalFileName = name,
            previewBitmap = preview,
            qualityWarning = preview?.takeIf { ImageQuality.isTooBlurryOrSmall(it) }
                ?.let { "This photo looks blurry or small. If fields come out wrong, retake it in good light." },
        )
    }

    /** Reads [uri] into a draft: an image goes through the recognizer first, a PDF is kept as it is. */
    fun read(context: Context, uri: Uri, onDraft: (ScanDraft) -> Unit) {
        // A PDF skips the recognizer, so onDraft runs before read returns. For an image, onDraft
        // runs from the recognizer's callback.
        if (mimeOf(context, uri) == "application/pdf") return onDraft(draft(context, uri, null))
        ScanExtractor.extractScan(context, uri) { scan -> onDraft(draft(context, uri, scan)) }
    }

    /**
     * The resolver's type wins. Without one, a name ending in .pdf, in any letter case, is taken
     * as a PDF and anything else as a JPEG.
     */
    private fun mimeOf(context: Context, uri: Uri): String =
        context.contentResolver.getType(uri) ?: if (uri.toString().endsWith(".pdf", true)) "application/pdf" else "image/jpeg"
}
