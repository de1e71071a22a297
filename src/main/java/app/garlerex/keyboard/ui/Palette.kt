/*
 * One shared object of fixed Compose colors: dark backgrounds with light text.
 */
package app.garlerex.keyboard.ui

import androidx.compose.ui.graphics.Color

object Palette {
    /**
     * Values are 0xAARRGGBB; the leading FF alpha makes each color fully opaque.
     */
    val Background = Color(0xFF101114)
    val Surface = Color(0xFF1B1D22)
    val Tile = Color(0xFF26282F)
    val Accent = Color(0xFF4C8DFF)
    val Text = Color(0xFFF2F3F5)
    val TextDim = Color(0xFF9AA0AA)
}
