/*
 * Hosts SyncScreen, with its header shown, in a window of its own that draws edge to edge. It
 * picks dark or light theming from AppearancePrefs.
 */
package app.garlerex.keyboard.ui

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.ui.platform.LocalContext

import app.garlerex.keyboard.ui.theme.AppearancePrefs
import app.garlerex.keyboard.ui.theme.RelayTheme

/**
 * Hosts the Device Sync screen in its own window; closing the screen finishes the activity.
 */
class SyncActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val context = LocalContext.current
            // A stored "dark" or "light" forces that theme, and any other value follows the system
            // setting.
            val dark = when (AppearancePrefs.mode(context)) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()
            }
            RelayTheme(dark) {
                // Closing the sync screen finishes this activity.
                SyncScreen(showHeader = true, onDone = { finish() })
            }
        }
    }
}
