/*
 * Icon, title and body text held together as one immutable value.
 */
package app.garlerex.keyboard.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TrustFact(
    val icon: ImageVector,
    val title: String,
    val body: String,
)
