package app.garlerex.keyboard.ui.components

import android.content.Context
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.garlerex.keyboard.R
import app.garlerex.keyboard.ui.SensitiveWindowPrefs

/** Sensitive items require authentication (unless the unlock window is still open) before [require] runs the action. */
object SensitiveGate {
  fun require(ctx: Context, sensitive: Boolean, onUnlocked: () -> Unit) {
    if (!sensitive || SensitiveWindowPrefs.isUnlocked(ctx, sensitive = true)) { onUnlocked(); return }
    // BiometricPrompt needs a FragmentActivity; from any other context nothing is shown and the
    // action never runs.
    val fa = ctx as? FragmentActivity ?: return
    // Callbacks run on the main thread, so onUnlocked does too.
    val prompt = BiometricPrompt(fa, ContextCompat.getMainExecutor(fa),
      object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
          // Only a successful authentication arms the window, and it is armed before the action
          // runs.
          SensitiveWindowPrefs.arm(ctx)              // start the re-auth window
          onUnlocked()
        }
        // onAuthenticationFailed / onError: do nothing, item stays locked.
      })
    // DEVICE_CREDENTIAL lets the screen lock stand in for biometrics; the builder then rejects a
    // negative button text. Android 9 and 10 reject that pair, so there a strong biometric alone is
    // asked for, with a Cancel button.
    val credential = Build.VERSION.SDK_INT !in Build.VERSION_CODES.P..Build.VERSION_CODES.Q
    prompt.authenticate(
      BiometricPrompt.PromptInfo.Builder()
        .setTitle(ctx.getString(R.string.unlock_prompt_title))
        .setSubtitle(ctx.getString(R.string.unlock_prompt_subtitle))
        .setAllowedAuthenticators(if (credential) BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL else BiometricManager.Authenticators.BIOMETRIC_STRONG)
        .apply { if (!credential) setNegativeButtonText(ctx.getString(android.R.string.cancel)) }
        .build(),
    )
  }
}
