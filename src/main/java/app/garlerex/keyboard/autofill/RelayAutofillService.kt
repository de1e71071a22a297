/*
 * Answers Android autofill requests by reading the latest fill context's view tree, collecting
 * text fields and classifying each with AutofillFieldMatcher. The lock state, read once per
 * request, decides the response: one unlock dataset spanning every matched field, or, per field,
 * item datasets followed by a picker entry. Datasets whose value comes later hold a null value and
 * an authentication IntentSender, and each one gets a fresh request code from the shared counter.
 * Save requests are acknowledged and nothing is stored.
 */
package app.garlerex.keyboard.autofill

import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.os.Build
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.view.View
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import app.garlerex.keyboard.R
import app.garlerex.keyboard.data.RealVaultRepository
import app.garlerex.keyboard.data.VaultRepository
import app.garlerex.keyboard.domain.UnlockPolicy
import app.garlerex.keyboard.domain.UnlockState
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.ui.SensitiveWindowPrefs
import java.util.concurrent.atomic.AtomicInteger

/**
 * Relay's autofill service. Surfaces vault items through the OS-standard autofill picker.
 *
 * Two operating modes:
 *
 *  - **Locked**: a single "Unlock to fill" dataset anchored to every detected field, whose
 *    `setAuthentication` PendingIntent points at [AutofillAuthActivity] to unlock the vault.
 *
 *  - **Unlocked**: for each detected field, one dataset per matching text item plus an
 *    "open picker" dataset backed by [AutofillPickerActivity]. Sensitive items that are not
 *    currently unlocked go through [AutofillAuthActivity] before their value is filled.
 *
 * Saving is not supported; save requests are acknowledged without storing anything.
 */
class RelayAutofillService : AutofillService() {

    /**
     * Lazy, so the repository is only built on the first fill request, when applicationContext is
     * available, and is then reused for the life of the service.
     */
    private val repo: VaultRepository by lazy { RealVaultRepository(applicationContext) }

    override fun onFillRequest(
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        callback: FillCallback,
    ) {
        // Only the most recent fill context is inspected. A missing structure is answered with a
        // null response, which tells Android there is nothing to offer.
        val structure = request.fillContexts.lastOrNull()?.structure
        if (structure == null) {
            callback.onSuccess(null)
            return
        }
        val fields = collectFields(structure)
        // Fields the matcher cannot classify are dropped, and each kept field is paired with its
        // kind for the later steps.
        val matches = fields.mapNotNull { field ->
            AutofillFieldMatcher.classify(field.hints, field.idEntry, field.hintText)
                ?.let { kind -> field to kind }
        }
        if (matches.isEmpty()) {
            callback.onSuccess(null)
            return
        }

        val builder = FillResponse.Builder()
        // Only the Locked state counts as locked. Every other state returned by UnlockPolicy takes
        // the unlocked branch.
        val locked = UnlockPolicy.state(repo.sessionToken(), System.currentTimeMillis()) ==
            UnlockState.Locked

        if (locked) {
            builder.addDataset(buildUnlockDataset(matches))
        } else {
            // Items are loaded once and shared by all fields. Keeping only Text items with
            // non-blank text means a directly filled value is never null or empty.
            val all = repo.items().filter { it.kind == VaultKind.Text && !it.payload.text.isNullOrBlank() }
            // For each field, the item datasets are added before its picker dataset, so the picker
            // entry follows that field's suggestions.
            for ((field, kind) in matches) {
                buildUnlockedFieldDatasets(field, kind, all).forEach { builder.addDataset(it) }
                builder.addDataset(buildOpenPickerDataset(field))
            }
        }

        callback.onSuccess(builder.build())
    }

    override fun onSaveRequest(
        request: SaveRequest,
        callback: SaveCallback,
    ) {
        callback.onSuccess()
    }

    private fun buildUnlockedFieldDatasets(
        field: Field,
        kind: AutofillFieldKind,
        items: List<VaultItem>,
    ): List<Dataset> {
        val candidates = AutofillFieldMatcher.candidates(kind, items, MAX_CANDIDATES_PER_FIELD)
        // Read once per field, so every candidate for this field sees the same unlock answer.
        val unlocked = SensitiveWindowPrefs.isUnlocked(this, true)
        return candidates.map { item ->
            val requiresAuth = item.sensitive && !unlocked
            val presentation = buildRemoteViews(item.label, locked = requiresAuth)
            val builder = Dataset.Builder(presentation)
            if (requiresAuth) {
                val pi = AutofillAuthActivity.singleItemPendingIntent(
                    this,
                    nextRequestCode(),
                    field.id,
                    item.id,
                    item.label,
                )
                // The null value ties the dataset to this field without placing the item's text in
                // the response. Selecting it launches the authentication IntentSender instead.
                builder.setValue(field.id, null)
                builder.setAuthentication(pi.intentSender)
            } else {
                builder.setValue(field.id, AutofillValue.forText(item.payload.text))
            }
            builder.build()
        }
    }

    /**
     * Builds an entry, shown with the unlocked icon, that launches AutofillPickerActivity for this
     * one field rather than filling a value.
     */
    private fun buildOpenPickerDataset(field: Field): Dataset {
        val label = getString(R.string.autofill_open_picker)
        val presentation = buildRemoteViews(label, locked = false)
        val pi = AutofillPickerActivity.pendingIntent(this, nextRequestCode(), field.id)
        return Dataset.Builder(presentation)
            .setValue(field.id, null)
            .setAuthentication(pi.intentSender)
            .build()
    }

    private fun buildUnlockDataset(
        matches: List<Pair<Field, AutofillFieldKind>>,
    ): Dataset {
        val label = getString(R.string.autofill_unlock_to_fill)
        val presentation = buildRemoteViews(label, locked = true)
        val builder = Dataset.Builder(presentation)
        // Anchor the dataset to every detected field so Android offers it
        // on any of them; the PendingIntent receives all field/kind pairs.
        for ((field, _) in matches) {
            // A null value per field makes the dataset selectable from any matched field without
            // exposing any data.
            builder.setValue(field.id, null)
        }
        val pi = AutofillAuthActivity.unlockAllPendingIntent(
            this,
            nextRequestCode(),
            matches.map { (field, kind) -> field.id to kind },
        )
        builder.setAuthentication(pi.intentSender)
        return builder.build()
    }

    /**
     * Holds the signals the matcher needs, copied out of a ViewNode during the tree walk.
     */
    private data class Field(
        val id: AutofillId,
        val hints: List<String>,
        val idEntry: String?,
        val hintText: String?,
    )

    /**
     * Null windows and null roots are skipped. Fields come out in window order, then depth-first
     * within each window.
     */
    private fun collectFields(structure: AssistStructure): List<Field> {
        val out = ArrayList<Field>()
        for (i in 0 until structure.windowNodeCount) {
            val window = structure.getWindowNodeAt(i) ?: continue
            val node = window.rootViewNode ?: continue
            collectFieldsRecursive(node, out)
        }
        return out
    }

    private fun collectFieldsRecursive(node: AssistStructure.ViewNode, out: MutableList<Field>) {
        val autofillId = node.autofillId
        // Both NO flags count as not important. Children are still walked below, so the
        // descendants of an excluded node can still be collected.
        val notImportant = node.importantForAutofill == View.IMPORTANT_FOR_AUTOFILL_NO ||
            node.importantForAutofill == View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        // Only nodes that have an autofill id and take text are candidates. Other autofill types
        // are never collected.
        if (autofillId != null && node.autofillType == View.AUTOFILL_TYPE_TEXT) {
            val hints = node.autofillHints
            // Fields marked not important are only kept when they carry explicit autofill hints.
            val hasUsefulSignal = if (notImportant) {
                hints != null && hints.isNotEmpty()
            } else {
                true
            }
            if (hasUsefulSignal) {
                out += Field(
                    id = autofillId,
                    hints = hints?.toList().orEmpty(),
                    idEntry = node.idEntry,
                    hintText = node.hint,
                )
            }
        }
        for (i in 0 until node.childCount) {
            val child = node.getChildAt(i) ?: continue
            collectFieldsRecursive(child, out)
        }
    }

    /**
     * Shows the label with either the locked or the normal mark, so users can tell which entries
     * require unlocking first.
     */
    private fun buildRemoteViews(label: String, locked: Boolean): RemoteViews {
        val rv = RemoteViews(packageName, R.layout.autofill_dataset_item)
        rv.setTextViewText(R.id.autofill_label, label)
        rv.setImageViewResource(
            R.id.autofill_icon,
            if (locked) R.drawable.ic_relay_mark_locked else R.drawable.ic_relay_mark,
        )
        return rv
    }

    companion object {
        private const val MAX_CANDIDATES_PER_FIELD = 5
        /**
         * The counter is shared by every caller in the process. Because incrementAndGet runs
         * first, the first code handed out is 2. Distinct codes keep each PendingIntent in a
         * response separate instead of letting one update or replace another.
         */
        private val requestCodes = AtomicInteger(1)

        fun nextRequestCode(): Int = requestCodes.incrementAndGet()

        /**
         * PendingIntent flags for service-backed pending intents: update-current, plus
         * mutable on API 31 and above.
         */
        fun mutableFlags(): Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 and above require an explicit mutability flag. The flag is mutable so
                // the system can add its autofill extras to the intent when it is sent.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                @Suppress("DEPRECATION")
                PendingIntent.FLAG_UPDATE_CURRENT
            }
    }
}
