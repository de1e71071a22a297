package app.garlerex.keyboard.data

import android.content.Context
import android.net.Uri
import app.garlerex.keyboard.domain.MrzParser
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/**
 * Scan extraction for passports and other documents.
 *
 * Pipeline: decode the image -> OCR it with ML Kit -> check for a machine-readable
 * zone (passport / ID card) -> fall back to the printed-field extractor -> merge the
 * two, with the card title driven by what the MRZ said.
 */
object ScanExtractor {

    /** Everything one scan produced, already merged. */
    data class ScanResult(
        val title: String,            // "Passport" | "ID card" | "Emirates ID" | guessed
        val number: String,
        val name: String,
        val nationality: String,
        val dob: String,
        val expiry: String,
        val mrzFound: Boolean,
        // Check-digit results from the MRZ; null when no MRZ was found.
        val numberCheckOk: Boolean?,
        val dobCheckOk: Boolean?,
        val expiryCheckOk: Boolean?,
        /** Everything the printed-field extractor read, the extra fields included. */
        val printed: ExtractedFields = ExtractedFields(),
    ) {
        /**
         * Title is left out because it is never empty, which would make this always true.
         */
        val any: Boolean
            get() = number.isNotEmpty() || name.isNotEmpty() || nationality.isNotEmpty() ||
                dob.isNotEmpty() || expiry.isNotEmpty()
    }

    /** Decode a scanned image and extract fields. Passes null if the image can't be read or OCR fails. */
    fun extractScan(context: Context, uri: Uri, onResult: (ScanResult?) -> Unit) {
        // When decoding fails the callback runs at once on the calling thread; otherwise it runs
        // later from an OCR listener.
        val image = decode(context, uri) ?: return onResult(null)
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        recognizer.process(image)
            .addOnSuccessListener { vision -> onResult(merge(vision.textBlocks.flatMap { b -> b.lines.map { it.text } })) }
            .addOnFailureListener { onResult(null) }
            .addOnCompleteListener { recognizer.close() }
    }

    /** Passport-only variant. Pure MRZ, no fallback. */
    fun extractPassport(context: Context, uri: Uri, onResult: (MrzParser.MrzResult?) -> Unit) {
        val image = decode(context, uri) ?: return onResult(null)
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        recognizer.process(image)
            .addOnSuccessListener { vision ->
                onResult(MrzParser.tryParse(vision.textBlocks.flatMap { b -> b.lines.map { it.text } }))
            }
            .addOnFailureListener { onResult(null) }
            .addOnCompleteListener { recognizer.close() }
    }

    fun merge(lines: List<String>): ScanResult {
        val printed = DocFieldExtractor.extract(lines)
        val mrz = MrzParser.tryParse(lines)

        if (mrz != null) {
            // "ARE" only matters for ID cards; an MRZ that is not an ID card is always titled
            // Passport.
            val title = when {
                !mrz.isIdCard -> "Passport"
                mrz.nationalityCode == "ARE" -> "Emirates ID"
                else -> "ID card"
            }
            return ScanResult(
                title = title,
                // MRZ wins where it read something; printed fills empty number, name and nationality.
                number = (mrz.idNumber ?: mrz.passportNumber).ifEmpty { printed.number },
                name = mrz.fullName.ifEmpty { printed.name },
                nationality = mrz.nationalityDisplay.ifEmpty { printed.nationality },
                dob = mrz.dobIso,
                expiry = mrz.expiryIso,
                mrzFound = true,
                numberCheckOk = mrz.numberCheckOk,
                dobCheckOk = mrz.dobCheckOk,
                expiryCheckOk = mrz.expiryCheckOk,
                printed = printed,
            )
        }
        return ScanResult(
            title = printed.guessedTitle.ifEmpty { "Passport" },
            number = printed.number,
            name = printed.name,
            nationality = printed.nationality,
            dob = printed.dob,
            expiry = printed.expiry,
            mrzFound = false,
            numberCheckOk = null,
            dobCheckOk = null,
            expiryCheckOk = null,
            printed = printed,
        )
    }

    /**
     * Any failure to open or decode the URI becomes null, so callers only ever see onResult(null).
     */
    private fun decode(context: Context, uri: Uri): InputImage? =
        try { InputImage.fromFilePath(context, uri) } catch (e: Throwable) { null }
}
