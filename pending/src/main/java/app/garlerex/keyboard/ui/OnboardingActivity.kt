package app.garlerex.keyboard.ui

import android.content.ContentValues
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.garlerex.keyboard.data.DemoPersona
import app.garlerex.keyboard.data.DemoPrefs
import app.garlerex.keyboard.data.DemoVaults
import app.garlerex.keyboard.data.VaultCipher
import app.garlerex.keyboard.data.VaultJson
import app.garlerex.keyboard.data.VaultSession
import java.io.File
import java.io.IOException

class OnboardingActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    val ctx = this@OnboardingActivity
                    val persona = DemoPrefs.persona(ctx)
                    Onboarding(
                        onOpenKeyboardSettings = {
                            startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
                        },
                        onSwitchKeyboard = {
                            val imm = ctx.getSystemService(INPUT_METHOD_SERVICE)
                                as? InputMethodManager
                            imm?.showInputMethodPicker()
                        },
                        persona = persona,
                        onSetPersona = { DemoPrefs.setPersona(ctx, it) },
                        activity = this@OnboardingActivity,
                    )
                }
            }
        }
    }

    /** Biometric/credential unlock: once verified the vault session is armed
     *  for the [AutoLockPrefs] window. */
    fun unlock(onResult: (String) -> Unit) {
        val bm = BiometricManager.from(this)
        val auth = BIOMETRIC_STRONG or BIOMETRIC_WEAK or DEVICE_CREDENTIAL
        if (bm.canAuthenticate(auth) != BiometricManager.BIOMETRIC_SUCCESS) {
            // No screen lock enrolled: unlock without a prompt.
            VaultSession.arm(ttlMillis = AutoLockPrefs.ttlMillis(this))
            onResult("Unlocked (no screen lock enrolled on this device, so set one for real security).")
            return
        }
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    VaultSession.arm(ttlMillis = AutoLockPrefs.ttlMillis(this@OnboardingActivity))
                    val mins = AutoLockPrefs.minutes(this@OnboardingActivity)
                    val d = if (mins >= 60) "${mins / 60} hr" else "$mins minutes"
                    onResult("Unlocked ✓. The keyboard can read your vault for $d.")
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    onResult("Unlock cancelled: $errString")
                }
            })
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock your vault")
                .setSubtitle("Confirm it's you. The keyboard stays locked otherwise.")
                .setAllowedAuthenticators(auth)
                .build()
        )
    }

    /** Export the active demo persona's vault as `.pcv` (password "demo"). */
    @Throws(IOException::class)
    fun exportDemoPcv(onResult: (String) -> Unit) {
        val items = when (DemoPrefs.persona(this@OnboardingActivity)) {
            DemoPersona.SoleTrader -> DemoVaults.b2C
            DemoPersona.OfficeManager -> DemoVaults.b2B
            DemoPersona.Professional -> DemoVaults.PRO
        }
        val bytes = VaultCipher.encrypt(VaultJson.writeVault(items), "demo")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cv = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, "demo-vault.pcv")
                put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream")
            }
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
            if (uri == null) { onResult("Export failed."); return }
            contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
            onResult("Exported demo-vault.pcv to Downloads (password: demo).")
        } else {
            val file = File(getExternalFilesDir(null), "demo-vault.pcv")
            file.writeBytes(bytes)
            onResult("Exported to ${file.absolutePath} (password: demo).")
        }
    }
}
