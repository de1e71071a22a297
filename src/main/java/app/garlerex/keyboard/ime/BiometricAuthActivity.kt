package app.garlerex.keyboard.ime

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import app.garlerex.keyboard.R
import app.garlerex.keyboard.data.VaultSession
import app.garlerex.keyboard.ui.AutoLockPrefs
import app.garlerex.keyboard.ui.Haptics
import app.garlerex.keyboard.ui.MainActivity
import app.garlerex.keyboard.ui.SensitiveWindowPrefs

/**
 * Transient Activity that prompts for biometric / device-credential
 * authentication, then arms the vault session (or the sensitive window).
 * It finishes on its own after auth success, error or cancel.
 */
class BiometricAuthActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // True arms the dedicated sensitive window; false keeps the global session path.
        val sensitive = intent.getBooleanExtra(EXTRA_SENSITIVE, false)
        // Before API 30 (R), strong biometrics combined with device credential is not a supported
        // authenticator set, so older devices get biometrics only.
        val canBiometric = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        } else {
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        }
        // Callbacks run on the main thread, where finish(), Toast and window access are expected.
        val executor = ContextCompat.getMainExecutor(this)
        val prompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // Sensitive launch: arm the dedicated sensitive window (its own
                // TTL); else the global session with the auto-lock TTL.
                if (sensitive) SensitiveWindowPrefs.arm(this@BiometricAuthActivity)
                else VaultSession.arm(ttlMillis = AutoLockPrefs.ttlMillis(this@BiometricAuthActivity))
                // A haptics failure must not stop finish() from running.
                runCatching { Haptics(window.decorView).success() }
                finish()
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // Cancellation = no event (just finish). Anything else (no enrolled
                // biometrics, lockout, etc.) = tell the user and try the warning
                // haptic.
                val cancelled = errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                                errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                                errorCode == BiometricPrompt.ERROR_CANCELED
                // User or system cancellation finishes quietly, with no toast, haptic or redirect.
                if (!cancelled) {
                    Toast.makeText(
                        this@BiometricAuthActivity,
                        getString(R.string.kb_toast_biometric_unavailable),
                        Toast.LENGTH_SHORT
                    ).show()
                    runCatching { Haptics(window.decorView).warning() }
                    // No-retry fallback: hand the user to the app's own unlock flow
                    // instead of dead-ending them on a toast. Guarded so a failed
                    // Activity launch can never crash.
                    runCatching {
                        startActivity(
                            Intent(this@BiometricAuthActivity, MainActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }
                // Every error path ends here, so the Activity never stays open after a failed or
                // cancelled prompt.
                finish()
            }
        })
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.unlock_prompt_title))
            .setSubtitle(getString(R.string.unlock_prompt_subtitle))
            .setAllowedAuthenticators(canBiometric)
            .apply {
                // Without device credential, the prompt needs a negative button, or build()
                // throws.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    setNegativeButtonText(getString(android.R.string.cancel))
                }
            }
        // build() or authenticate() can throw; finishing then avoids leaving an empty Activity
        // open.
        runCatching { prompt.authenticate(info.build()) }
            .onFailure { finish() }
    }

    companion object {
        /**
         * Optional launch extra. `true` arms the dedicated sensitive window (its
         * own TTL) instead of the global vault session. Absent/`false` keeps the
         * global-session unlock.
         */
        const val EXTRA_SENSITIVE = "app.garlerex.keyboard.ime.SENSITIVE"

        /**
         * Omitting sensitive keeps the global-session unlock.
         */
        fun intent(context: Context, sensitive: Boolean = false): Intent =
            Intent(context, BiometricAuthActivity::class.java)
                .putExtra(EXTRA_SENSITIVE, sensitive)
    }
}
