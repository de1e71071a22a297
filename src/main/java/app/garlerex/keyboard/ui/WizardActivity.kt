/*
 * Hosts the setup wizard in a full-screen Material surface and persists its results when it
 * completes. Completion stores each uploaded original by name, writes the entities as vault JSON,
 * turns on the real-vault preference and arms the session.
 */
package app.garlerex.keyboard.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import app.garlerex.keyboard.data.DemoPrefs
import app.garlerex.keyboard.data.ImportedVaultStore
import app.garlerex.keyboard.data.VaultFileStore
import app.garlerex.keyboard.data.VaultJson
import app.garlerex.keyboard.data.VaultSession

class WizardActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the Compose content can draw behind the system bars.
        enableEdgeToEdge()
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    // Both callbacks end in finish, so the activity closes whether the wizard
                    // completes or is cancelled.
                    WizardFlow(
                        onComplete = { repEntities, originals ->
                            // Save the uploaded originals first, then the imported vault.
                            originals.forEach { (name, file) -> VaultFileStore.save(this, name, file.bytes) }
                            ImportedVaultStore.save(this, VaultJson.writeVault(repEntities))
                            DemoPrefs.setUseRealVault(this, true)
                            VaultSession.arm()
                            finish()
                        },
                        onCancel = { finish() },
                    )
                }
            }
        }
    }
}
