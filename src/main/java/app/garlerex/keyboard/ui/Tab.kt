package app.garlerex.keyboard.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Titles are the shown labels, kept apart from the constant names, so renaming a constant leaves
 * the visible text unchanged.
 */
private enum class Tab(val title: String, val icon: ImageVector) {
    Home("Home", Icons.Filled.Home),
    Vault("Vault", Icons.Filled.GridView),
    Sync("Sync", Icons.Filled.Sync),
    Settings("Settings", Icons.Filled.Settings),
}
