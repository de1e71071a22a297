/*
 * Shows FirstLaunchTrustContent in an activity of its own, drawn edge to edge. It uses the same
 * AppearancePrefs theme choice as the other standalone screens.
 */
package app.garlerex.keyboard.ui

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.ui.platform.LocalContext

import app.garlerex.keyboard.ui.screens.FirstLaunchTrustContent
import app.garlerex.keyboard.ui.theme.AppearancePrefs
import app.garlerex.keyboard.ui.theme.RelayTheme

/**
 * Standalone trust screen. Marks the trust screen as seen and finishes on "Continue".
 */
class TrustScreenActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val context = LocalContext.current
            // A stored "dark" or "light" forces that theme, and anything else follows the system.
            val dark = when (AppearancePrefs.mode(context)) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()
            }
            RelayTheme(dark) {
                // Inside the content lambda, this refers to the activity, which is passed as the
                // Context. The seen flag is saved before finish(), so the screen will not be
                // offered again.
                FirstLaunchTrustContent(
                    onContinue = {
                        OnboardingPrefs.setSeenTrustScreen(this)
                        finish()
                    },
                )
            }
        }
    }
}
