package app.garlerex.keyboard.autofill

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.service.autofill.Dataset
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.garlerex.keyboard.R
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.ui.SensitiveWindowPrefs
import app.garlerex.keyboard.ui.theme.RelayTheme

/**
 * The field-picker dataset authentication. It hosts [PickerScreen]; picking an item —
 * biometric-gated if it is sensitive — returns that item as a one-field dataset to the
 * requesting field.
 *
 * The requesting field's `AutofillId` rides in via the PendingIntent extra. Cancelling returns
 * "no result".
 */
class AutofillPickerActivity : FragmentActivity() {

    private var fieldId: AutofillId? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 33 and later the typed lookup is used. Older releases use the untyped lookup, and
        // the safe cast turns a wrong type into null.
        fieldId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(EXTRA_FIELD_ID, AutofillId::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>(EXTRA_FIELD_ID) as? AutofillId
        }
        // Without the target field there is nothing to fill.
        if (fieldId == null) {
            // No result is set, so the caller sees RESULT_CANCELED.
            finish()
            return
        }
        enableEdgeToEdge()
        setContent {
            RelayTheme {
                PickerScreen(
                    onCancel = {
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    },
                    onPick = { item -> onItemPicked(item) },
                )
            }
        }
    }

    /** Biometric-gate sensitive items before filling them. */
    private fun onItemPicked(item: VaultItem) {
        // Non-sensitive items never prompt. Sensitive items skip the prompt while the unlock
        // window is open.
        if (item.sensitive && !SensitiveWindowPrefs.isUnlocked(this, true)) {
            val prompt = BiometricPrompt(
                this,
                ContextCompat.getMainExecutor(this),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        // Arm the window before finishing so later sensitive picks inside it skip
                        // the prompt.
                        SensitiveWindowPrefs.arm(this@AutofillPickerActivity)
                        finishWithItem(item)
                    }

                    // No result is set on error or user cancel, so the picker stays open for
                    // another pick or an explicit cancel.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        // Cancel/error fills nothing; stay on the picker sheet.
                    }
                },
            )
            // Accepts either a strong biometric or the device credential; Android 9 and 10 reject
            // that pair, so there a strong biometric alone is asked for, with a Cancel button.
            val credential = Build.VERSION.SDK_INT !in Build.VERSION_CODES.P..Build.VERSION_CODES.Q
            prompt.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.unlock_prompt_title))
                    .setSubtitle(getString(R.string.unlock_prompt_subtitle))
                    .setAllowedAuthenticators(
                        if (credential) BiometricManager.Authenticators.BIOMETRIC_STRONG or
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL
                        else BiometricManager.Authenticators.BIOMETRIC_STRONG,
                    )
                    .apply { if (!credential) setNegativeButtonText(getString(android.R.string.cancel)) }
                    .build(),
            )
            // Return here so nothing is filled until authentication succeeds. The fill happens
            // only in the success callback.
            return
        }
        finishWithItem(item)
    }

    /** Build a single-field [Dataset] for the picked item, return it as the authentication result. */
    private fun finishWithItem(item: VaultItem) {
        val target = fieldId ?: return
        // An item without a text payload returns silently, and the picker stays open.
        val value = item.payload.text ?: return
        val presentation = RemoteViews(packageName, R.layout.autofill_dataset_item).apply {
            setTextViewText(R.id.autofill_label, item.label)
            setImageViewResource(R.id.autofill_icon, R.drawable.ic_relay_mark)
        }
        // The dataset sets only the requesting field and leaves other fields untouched.
        val dataset = Dataset.Builder(presentation)
            .setValue(target, AutofillValue.forText(value))
            .build()
        // The autofill framework reads this extra to apply the dataset after authentication.
        setResult(Activity.RESULT_OK, Intent().putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset))
        finish()
    }

    companion object {
        private const val EXTRA_FIELD_ID = "app.garlerex.keyboard.autofill.picker.FIELD_ID"

        /** The picker PendingIntent; [fieldId] tells the picker which field to fill. */
        fun pendingIntent(context: Context, requestCode: Int, fieldId: AutofillId): PendingIntent {
            val intent = Intent(context, AutofillPickerActivity::class.java)
                .putExtra(EXTRA_FIELD_ID, fieldId)
            // PendingIntent matching ignores extras, so each field needs its own requestCode to
            // keep its own FIELD_ID.
            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                RelayAutofillService.mutableFlags(),
            )
        }
    }
}
