package app.garlerex.keyboard.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garlerex.keyboard.domain.KeyboardTab
import app.garlerex.keyboard.ime.KeyboardUiState
import app.garlerex.keyboard.ui.keyboard.KeyboardFeedback

private class VaultSurfaceTabItem(
    private val items: List<KeyboardTab>,
    private val state: KeyboardUiState,
    private val strings: KeyboardStrings,
    private val pal: KbPalette,
    private val feedback: KeyboardFeedback,
    private val onTabSelected: (KeyboardTab) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * Colours swap when selected: the text takes the background colour and the pill is filled with
     * the text colour.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val tab = items[index]
        // The match uses equality with state.selectedTab, so every equal entry in items is
        // highlighted. When none match, no pill is filled.
        val selected = tab == state.selectedTab
        // Keyed on feedback, callback and tab, so the handler is rebuilt only when one of them
        // changes. Changing the selected state alone keeps the same handler.
        val onClick = remember(feedback, onTabSelected, tab) {
            VaultSurfaceTabTap(feedback = feedback, onTabSelected = onTabSelected, tab = tab)
        }
        // Selected tab is drawn as a slightly enlarged filled pill.
        Text(
            text = strings.tab(tab),
            color = if (selected) pal.background else pal.textDim,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            fontSize = 13.sp,
            modifier = Modifier
                .scale(if (selected) 1.08f else 1f)
                .clip(RoundedCornerShape(50))
                .background(if (selected) pal.text else Color.Transparent)
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 7.dp),
        )
    }
}
