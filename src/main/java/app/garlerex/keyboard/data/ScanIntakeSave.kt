package app.garlerex.keyboard.data

import android.content.Context
import app.garlerex.keyboard.domain.DeviceEntitlements
import app.garlerex.keyboard.model.VaultCategory
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.model.VaultPayload

/**
 * Saves a reviewed [DocumentIntake.ScanDraft] into the vault, keeping
 * detail tiles grouped under one composite so repeat scans of the same document
 * update in place instead of duplicating.
 */
object ScanIntakeSave {

    data class SaveOutcome(val addedCount: Int, val updatedCount: Int, val capped: Boolean)

    private val sensitiveTileKeys = setOf("number", "personalNumber", "dob", "iban", "accountNumber", "sortCode")

    /**
     * Unknown field keys fall back to Identity.
     */
    private fun tileCategory(fieldKey: String): VaultCategory = when (fieldKey) {
        "iban", "sortCode", "accountNumber" -> VaultCategory.Financial
        "email", "phone", "addressLines" -> VaultCategory.Snippet
        else -> VaultCategory.Identity
    }

    /**
     * A stable key for one physical document, so re-scanning the SAME document
     * (even a new image/PDF) updates rather than duplicates. Built from the document
     * title + its identifying number; the person is not part of it. Two unrelated
     * documents with the same title and same number share a key.
     */
    fun documentGroupKey(draft: DocumentIntake.ScanDraft): String {
        // Only spaces are replaced, so title "My Passport" with that reference gives key
        // "my-passport-P12345".
        val title = draft.title.trim().lowercase().replace(" ", "-")
        // The reference is the first non-empty value of number, personalNumber, iban,
        // accountNumber, then the draft id. It is upper-cased with everything except letters and
        // digits removed, so "p 123-45" becomes "P12345".
        val ref = draft.number
            .ifEmpty { draft.personalNumber.ifEmpty { draft.iban.ifEmpty { draft.accountNumber.ifEmpty { draft.id } } } }
            .uppercase().filter { it.isLetterOrDigit() }
        // An empty title leaves the reference alone as the key.
        return if (title.isEmpty()) ref else "$title-$ref"
    }

    private fun compositeId(groupKey: String) = "scan-composite-$groupKey"
    private fun docId(groupKey: String) = "scan-doc-$groupKey"
    private fun tileId(groupKey: String, fieldKey: String) = "scan-field-$groupKey-$fieldKey"

    /**
     * Stores the detail text, per-field tiles and/or the original document under ids
     * derived from [documentGroupKey], replacing items that already exist.
     */
    fun save(context: Context, draft: DocumentIntake.ScanDraft): SaveOutcome {
        val title = draft.title.trim().ifEmpty { "Document" }
        // Blank values are dropped, so an all-empty draft yields empty detail text and details are
        // skipped even when requested.
        val lines = DocumentIntake.detailLines(draft).filter { it.second.trim().isNotEmpty() }
        val detailText = lines.joinToString("\n") { "${it.first}${it.second}" }
        val saveDetails = draft.saveDetailsAsText && detailText.isNotEmpty()
        val saveImage = draft.saveDocumentImage
        // Nothing requested means no load and no write, and the result is not capped.
        if (!saveDetails && !saveImage) return SaveOutcome(0, 0, false)

        val existing = VaultAppStore.load(context)
        val group = documentGroupKey(draft)
        val person = draft.person
        val compositeId = compositeId(group)
        val docId = docId(group)

        val tileFields = if (saveDetails) DocumentIntake.tileFields(draft) else emptyList()
        val createComposite = saveDetails && existing.none { it.id == compositeId }
        val createDoc = saveImage && existing.none { it.id == docId }
        // New-item counts compare against the snapshot loaded above, not against writes made
        // during this call.
        val createTiles = tileFields.count { (fieldKey, _, _) -> existing.none { it.id == tileId(group, fieldKey) } }
        val newItems = (if (createComposite) 1 else 0) + (if (createDoc) 1 else 0) + createTiles

        // Asks with the count just before the last new item is added, so 10 existing items plus 3
        // new ones asks about 12. A refusal returns before any write, so a capped save never
        // leaves part of the group stored.
        if (newItems > 0 && !DeviceEntitlements.canAddItem(context, existing.size + newItems - 1)) {
            DeviceEntitlements.showPaywall(context, DeviceEntitlements.PaywallReason.Items)
            return SaveOutcome(0, 0, true)
        }

        var updated = 0

        if (saveDetails) {
            VaultAppStore.upsert(context, VaultItem(
                id = compositeId, label = "$title (details + scan)", category = VaultCategory.Identity,
                kind = VaultKind.Text, sensitive = true, pinned = true,
                payload = VaultPayload(text = detailText), entity = person ?: "Me",
            ))
            if (!createComposite) updated++
            for ((fieldKey, fieldLabel, fieldValue) in tileFields) {
                VaultAppStore.upsert(context, VaultItem(
                    id = tileId(group, fieldKey), label = fieldLabel, category = tileCategory(fieldKey),
                    kind = VaultKind.Text, sensitive = fieldKey in sensitiveTileKeys, pinned = false,
                    payload = VaultPayload(text = fieldValue), entity = person ?: "Me",
                ))
                // Counted only if the tile existed before this save, so tiles created now appear
                // in addedCount instead.
                if (existing.any { it.id == tileId(group, fieldKey) }) updated++
            }
        }

        // The kind follows the MIME type. The extension is used only when there is no original
        // file name.
        if (saveImage) {
            val isImg = draft.originalMime.startsWith("image/")
            val ext = if (draft.isPdf) "pdf" else "jpg"
            // The file is stored under the same id as the item record that points to it.
            VaultFileStore.save(context, docId, draft.originalData)
            VaultAppStore.upsert(context, VaultItem(
                id = docId, label = "$title scan", category = VaultCategory.Documents,
                kind = if (isImg) VaultKind.Image else VaultKind.Pdf,
                sensitive = true, entity = person ?: "Me",
                payload = VaultPayload(
                    mime = draft.originalMime,
                    fileName = draft.originalFileName ?: "$title.$ext",
                ),
            ))
            if (!createDoc) updated++
        }

        return SaveOutcome(newItems, updated, false)
    }

    /**
     * Saves the back-side scan of the same document. Keyed off the group so it
     * sits alongside the front scan as its own file item; a new item is only
     * added while the entitlement allows it.
     */
    fun saveSecondaryImage(context: Context, secondary: DocumentIntake.ScanDraft, groupKey: String) {
        if (!secondary.saveDocumentImage) return
        // The "-back" suffix gives the back scan its own id, so it never replaces the front scan
        // item.
        val sx = "$groupKey-back"
        val id = "scan-doc-$sx"
        val existing = VaultAppStore.load(context)
        // Only a new back item needs the entitlement check. A refusal returns silently, with no
        // paywall, and an existing item is always replaced.
        if (existing.none { it.id == id } && !DeviceEntitlements.canAddItem(context, existing.size)) return
        val isImg = secondary.originalMime.startsWith("image/")
        val ext = if (secondary.isPdf) "pdf" else "jpg"
        VaultFileStore.save(context, id, secondary.originalData)
        VaultAppStore.upsert(context, VaultItem(
            id = id, label = "${secondary.title.trim().ifEmpty { "Document" }} scan (back)",
            category = VaultCategory.Documents, kind = if (isImg) VaultKind.Image else VaultKind.Pdf,
            sensitive = true, entity = secondary.person ?: "Me",
            payload = VaultPayload(
                mime = secondary.originalMime,
                fileName = secondary.originalFileName ?: "back.$ext",
            ),
        ))
    }

    /**
     * The preference order is a checked primary, a checked secondary, any non-empty primary, then
     * the secondary.
     */
    private fun pick(priReadable: Boolean, pri: String, secReadable: Boolean, sec: String): String = when {
        priReadable && pri.isNotEmpty() -> pri
        secReadable && sec.isNotEmpty() -> sec
        pri.isNotEmpty() -> pri
        else -> sec
    }

    /**
     * Combines the front- and back-scan drafts of the SAME document into one so
     * details found on only one side are kept. The MRZ-derived fields are taken
     * from whichever side had a checked MRZ (`mrzFound && checksOk`), which may be
     * EITHER side. Standalone fields (address, IBAN, …) are unioned from both sides,
     * preferring [primary]. All other fields are kept from [primary].
     */
    fun mergedDraft(
        primary: DocumentIntake.ScanDraft,
        secondary: DocumentIntake.ScanDraft,
    ): DocumentIntake.ScanDraft {
        val pMrz = primary.mrzFound && primary.checksOk
        val sMrz = secondary.mrzFound && secondary.checksOk
        return primary.copy(
            number = pick(pMrz, primary.number, sMrz, secondary.number),
            nameOnDocument = pick(pMrz, primary.nameOnDocument, sMrz, secondary.nameOnDocument),
            nationality = pick(pMrz, primary.nationality, sMrz, secondary.nationality),
            dob = pick(pMrz, primary.dob, sMrz, secondary.dob),
            expiry = pick(pMrz, primary.expiry, sMrz, secondary.expiry),
            mrzFound = primary.mrzFound || secondary.mrzFound,
            checksOk = pMrz || sMrz,
            personalNumber = primary.personalNumber.ifEmpty { secondary.personalNumber },
            issueDate = primary.issueDate.ifEmpty { secondary.issueDate },
            placeOfBirth = primary.placeOfBirth.ifEmpty { secondary.placeOfBirth },
            sex = primary.sex.ifEmpty { secondary.sex },
            issuingAuthority = primary.issuingAuthority.ifEmpty { secondary.issuingAuthority },
            addressLines = primary.addressLines.ifEmpty { secondary.addressLines },
            iban = primary.iban.ifEmpty { secondary.iban },
            accountNumber = primary.accountNumber.ifEmpty { secondary.accountNumber },
            sortCode = primary.sortCode.ifEmpty { secondary.sortCode },
            phone = primary.phone.ifEmpty { secondary.phone },
            email = primary.email.ifEmpty { secondary.email },
        )
    }
}
