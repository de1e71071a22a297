/*
 * Handles the autofill authentication step. The companion builds mutable PendingIntents that carry
 * a mode plus either one field id with an item id and label, or parallel lists of field ids and
 * kind names. onCreate shows a biometric or device-credential prompt. On success it arms a
 * session, builds a Dataset from the repository items for the mode, and finishWith returns it as
 * the authentication result. Any prompt error, unknown mode or empty build ends the activity with
 * RESULT_CANCELED. The two compat extensions at the end read Parcelable extras on API levels below
 * and from 33.
 */
package app.garlerex.keyboard.autofill

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.service.autofill.Dataset
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import app.garlerex.keyboard.R
import app.garlerex.keyboard.data.RealVaultRepository
import app.garlerex.keyboard.data.VaultSession
import app.garlerex.keyboard.ui.AutoLockPrefs
import app.garlerex.keyboard.ui.SensitiveWindowPrefs

/**
 * Activity used as the target of autofill authentication PendingIntents.
 *
 * Two modes:
 *  - `single_item`: authenticates, then returns a dataset that fills one field with the
 *    text of one vault item.
 *  - `unlock_all`: authenticates, arms the vault session and returns a single aggregated
 *    dataset that fills every passed field with the best-matching item for its kind.
 */
class AutofillAuthActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_MODE = "app.garlerex.keyboard.autofill.MODE"
        private const val EXTRA_FIELD_ID = "app.garlerex.keyboard.autofill.FIELD_ID"
        private const val EXTRA_FIELD_IDS = "app.garlerex.keyboard.autofill.FIELD_IDS"
        private const val EXTRA_FIELD_KINDS = "app.garlerex.keyboard.autofill.FIELD_KINDS"
        private const val EXTRA_ITEM_ID = "app.garlerex.keyboard.autofill.ITEM_ID"
        private const val EXTRA_LABEL = "app.garlerex.keyboard.autofill.LABEL"

        private const val MODE_SINGLE_ITEM = "single_item"
        private const val MODE_UNLOCK_ALL = "unlock_all"

        /**
         * PendingIntent.getActivity ignores extras when matching existing intents, so callers need
         * a distinct requestCode per item or entries for different items would share one
         * PendingIntent.
         */
        fun singleItemPendingIntent(
            context: Context,
            requestCode: Int,
            fieldId: AutofillId,
            itemId: String,
            label: String,
        ): PendingIntent {
            val intent = Intent(context, AutofillAuthActivity::class.java)
                .putExtra(EXTRA_MODE, MODE_SINGLE_ITEM)
                .putExtra(EXTRA_FIELD_ID, fieldId)
                .putExtra(EXTRA_ITEM_ID, itemId)
                .putExtra(EXTRA_LABEL, label)
            return PendingIntent.getActivity(context, requestCode, intent, RelayAutofillService.mutableFlags())
        }

        fun unlockAllPendingIntent(
            context: Context,
            requestCode: Int,
            fields: List<Pair<AutofillId, AutofillFieldKind>>,
        ): PendingIntent {
            // Kinds travel as enum names in a string list kept index-aligned with the id list;
            // buildUnlockAllResult depends on both lists having the same length and order.
            val intent = Intent(context, AutofillAuthActivity::class.java)
                .putExtra(EXTRA_MODE, MODE_UNLOCK_ALL)
                .putParcelableArrayListExtra(EXTRA_FIELD_IDS, ArrayList(fields.map { it.first }))
                .putStringArrayListExtra(EXTRA_FIELD_KINDS, ArrayList(fields.map { it.second.name }))
            return PendingIntent.getActivity(context, requestCode, intent, RelayAutofillService.mutableFlags())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mode = intent.getStringExtra(EXTRA_MODE)
        // Device credential is only combined with BIOMETRIC_STRONG on API 30 (R) and later; below
        // that the prompt is biometric-only.
        val allowDeviceCredential = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        val authenticators = if (allowDeviceCredential) {
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        } else {
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        }
        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // Arming happens before the dataset is built, so it takes effect even if the
                    // build later returns null. The single-item mode arms the sensitive window,
                    // and the other mode arms the vault session with the auto-lock TTL.
                    if (mode == MODE_SINGLE_ITEM) {
                        SensitiveWindowPrefs.arm(this@AutofillAuthActivity)
                    } else {
                        VaultSession.arm(ttlMillis = AutoLockPrefs.ttlMillis(this@AutofillAuthActivity))
                    }
                    val dataset = when (mode) {
                        MODE_SINGLE_ITEM -> buildSingleItemResult()
                        MODE_UNLOCK_ALL -> buildUnlockAllResult()
                        else -> null
                    }
                    finishWith(dataset)
                }

                // Every error, user cancellation included, ends the activity as canceled.
                // onAuthenticationFailed is not overridden, so a rejected biometric leaves the
                // prompt open for another try.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    finishWith(null)
                }
            },
        )
        val infoBuilder = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.unlock_prompt_title))
            .setSubtitle(getString(R.string.unlock_prompt_subtitle))
            .setAllowedAuthenticators(authenticators)
        // Without DEVICE_CREDENTIAL, PromptInfo requires a negative button, and build() throws if
        // it is missing.
        if (!allowDeviceCredential) {
            infoBuilder.setNegativeButtonText(getString(android.R.string.cancel))
        }
        // Both build() and authenticate() run inside runCatching, so a failure closes the activity
        // as canceled instead of leaving an empty screen.
        runCatching { prompt.authenticate(infoBuilder.build()) }
            .onFailure { finishWith(null) }
    }

    /**
     * Returns null, and so a canceled result, if any extra is missing, no item has the id, or the
     * item has no text.
     */
    private fun buildSingleItemResult(): Dataset? {
        val fieldId = intent.getParcelableExtraCompat<AutofillId>(EXTRA_FIELD_ID) ?: return null
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID) ?: return null
        val label = intent.getStringExtra(EXTRA_LABEL) ?: return null
        val item = RealVaultRepository(applicationContext).items().firstOrNull { it.id == itemId } ?: return null
        val text = item.payload.text ?: return null
        val presentation = presentation(label)
        return Dataset.Builder(presentation)
            .setValue(fieldId, AutofillValue.forText(text))
            .build()
    }

    private fun buildUnlockAllResult(): Dataset? {
        val fieldIds = intent.getParcelableArrayListExtraCompat<AutofillId>(EXTRA_FIELD_IDS).orEmpty()
        val fieldKinds = intent.getStringArrayListExtra(EXTRA_FIELD_KINDS).orEmpty()
        // A mismatch such as 3 ids with 2 kinds cancels the whole fill rather than guessing which
        // kind belongs to which id.
        if (fieldIds.isEmpty() || fieldIds.size != fieldKinds.size) return null
        val items = RealVaultRepository(applicationContext).items()
        val label = getString(R.string.autofill_unlock_to_fill)
        val presentation = presentation(label)
        val builder = Dataset.Builder(presentation)
        var added = false
        for (index in fieldIds.indices) {
            // valueOf throws on an unknown name; that field is skipped while the others are still
            // filled.
            val kind = runCatching { AutofillFieldKind.valueOf(fieldKinds[index]) }.getOrNull() ?: continue
            // Only the first candidate the matcher returns for this kind is used.
            val item = AutofillFieldMatcher.candidates(kind, items, 1).firstOrNull() ?: continue
            val text = item.payload.text ?: continue
            builder.setValue(fieldIds[index], AutofillValue.forText(text))
            added = true
        }
        // Dataset.Builder.build throws when no value was set, so an all-skipped loop returns null
        // instead.
        return if (added) builder.build() else null
    }

    /**
     * Both modes use this one row layout with the label and the app mark.
     */
    private fun presentation(label: String): RemoteViews =
        RemoteViews(packageName, R.layout.autofill_dataset_item).apply {
            setTextViewText(R.id.autofill_label, label)
            setImageViewResource(R.id.autofill_icon, R.drawable.ic_relay_mark)
        }

    /**
     * The dataset goes back under EXTRA_AUTHENTICATION_RESULT with RESULT_OK; otherwise the result
     * is RESULT_CANCELED.
     */
    private fun finishWith(dataset: Dataset?) {
        if (dataset != null) {
            val reply = Intent().putExtra(
                android.view.autofill.AutofillManager.EXTRA_AUTHENTICATION_RESULT,
                dataset,
            )
            setResult(RESULT_OK, reply)
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }
}

/**
 * From API 33 the typed getter is used. On older APIs the value is cast with as?, so an extra of
 * another type yields null.
 */
private inline fun <reified T : Parcelable> Intent.getParcelableExtraCompat(name: String): T? =
    if (Build.VERSION.SDK_INT >= 33) getParcelableExtra(name, T::class.java)
    else @Suppress("DEPRECATION") (getParcelableExtra<Parcelable>(name) as? T)

/**
 * The pre-33 branch relies on an unchecked generic read, so element types are not verified there.
 */
private inline fun <reified T : Parcelable> Intent.getParcelableArrayListExtraCompat(name: String): ArrayList<T>? =
    if (Build.VERSION.SDK_INT >= 33) getParcelableArrayListExtra(name, T::class.java)
    else @Suppress("DEPRECATION") getParcelableArrayListExtra(name)
