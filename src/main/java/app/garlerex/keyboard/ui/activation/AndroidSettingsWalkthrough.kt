/*
 * Draws a small, non-interactive mock of Android settings screens inside a phone frame and loops
 * over a range of scene indices, pulsing a translucent accent tint on the one row or button to tap
 * in each scene. The entry composable holds two pieces of state: the scene index and a pulse flag.
 * A LaunchedEffect timer drives both, and animateFloatAsState turns the flag into an alpha. That
 * alpha goes down as highlightAlpha to a single target per scene, while every other row gets 0.
 * The step chips under the frame read the same scene index and the two Relay flags.
 */
package app.garlerex.keyboard.ui.activation

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.Brightness6
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garlerex.keyboard.ui.theme.RelayColors
import app.garlerex.keyboard.ui.theme.RelayTheme
import app.garlerex.keyboard.ui.theme.geist

import kotlinx.coroutines.delay

/**
 * Compact Android-settings vignette that cycles through the scenes in [highlight], with a tap
 * pulse on each scene.
 */
@Composable
fun AndroidSettingsWalkthrough(
    /** Scene indices (0 settings home, 1 System, 2 on-screen keyboards, 3 dialog, 4 select). */
    highlight: IntRange,
    relayEnabled: Boolean,
    relaySelected: Boolean,
    modifier: Modifier = Modifier,
) {
    // Cycle through the highlighted scenes, with a tap pulse on each.
    var scene by remember(highlight) { mutableStateOf(highlight.first) }
    // Unlike scene, this flag isn't keyed on highlight, so the effect below clears it itself when
    // it restarts.
    var tapPulse by remember { mutableStateOf(false) }
    // Keyed on highlight, so a new range cancels this loop and starts a fresh one at the new first
    // scene. Each scene shows 1.4 s unhighlighted, then 1 s with the pulse on, so one full pass
    // over 2..4 takes 3 × 2.4 = 7.2 s.
    LaunchedEffect(highlight) {
        scene = highlight.first
        tapPulse = false
        delay(1_400)
        tapPulse = true
        delay(1_000)
        while (true) {
            // Wraps past the last index, so with highlight = 2..4 the order is 2, 3, 4, 2. A
            // one-element range such as 3..3 stays on scene 3 and only pulses. Because the test is
            // >=, a range whose first exceeds its last also keeps returning to first.
            val next = if (scene >= highlight.last) highlight.first else scene + 1
            scene = next
            tapPulse = false
            delay(1_400)
            tapPulse = true
            delay(1_000)
        }
    }
    // Fades between 0 and 0.35 over 300 ms. The scene switch and the reset to false happen
    // together, so the next scene's target briefly shows the previous pulse fading out before it
    // goes clear.
    val tapAlpha by animateFloatAsState(
        targetValue = if (tapPulse) 0.35f else 0f,
        animationSpec = tween(300),
        label = "tapAlpha",
    )

    // The 230×340 dp frame holds a 214×312 dp screen offset 20 dp from the top. That leaves (230 −
    // 214) / 2 = 8 dp of bezel on each side and 340 − 20 − 312 = 8 dp below.
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Phone frame
        Box(
            modifier = Modifier
                .width(230.dp)
                .height(340.dp)
                .clip(RoundedCornerShape(30.dp))
                .background(Color.Black),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Punch-hole camera
            Box(
                modifier = Modifier
                    .padding(top = 8.dp)
                    .size(6.dp)
                    .background(Color(0xFF15161A), CircleShape),
            )
            // Screen
            Box(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .width(214.dp)
                    .height(312.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Color(0xFFF1F3F4)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Only one scene is composed at a time. else catches 4 and any other index, so an
                // out-of-range scene value still draws the keyboard switcher.
                when (scene) {
                    0 -> SettingsHomeScreen(highlightAlpha = tapAlpha)
                    1 -> SettingsRowScreen("System", showBack = true, icon = Icons.Filled.Language,
                        label = "Languages & input", highlightAlpha = tapAlpha)
                    // 2 = the on-screen keyboard list; 3 = the security notice dialog; 4 = the keyboard
                    // switcher. The dialog covers the screen, so it's its own scene.
                    2 -> ManageKeyboardsScreen(
                        relayEnabled = relayEnabled,
                        highlightAlpha = tapAlpha,
                    )
                    // This scene paints its own dimmed backdrop and card over the whole screen,
                    // with no settings list beneath it.
                    3 -> SecurityNoticeScene(tapAlpha)
                    else -> KeyboardSwitcherScene(relaySelected, tapAlpha)
                }
            }
        }
        // StepChips gets the raw scene index, so the bold step label follows the animation rather
        // than the user's real progress. The check marks follow relayEnabled and relaySelected.
        Spacer(Modifier.height(10.dp))
        // Step counter
        StepChips(relayEnabled, relaySelected, scene)
    }
}

/**
 * One settings page with a back arrow, a title and a single chevron row. The tap pulse is drawn
 * only on that row.
 */
@Composable
private fun SettingsRowScreen(
    title: String,
    showBack: Boolean,
    icon: ImageVector,
    label: String,
    highlightAlpha: Float,
) {
    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
        TopBar(title, showBack = showBack)
        SettingsRow(icon = icon, label = label, showChevron = true, highlightAlpha = highlightAlpha)
    }
}

/**
 * Seven compact rows stand in for the settings home page. Only the System row receives the pulse
 * alpha, and the rest pass 0 so they never tint.
 */
@Composable
private fun SettingsHomeScreen(highlightAlpha: Float) {
    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
        TopBar("Settings", showBack = false)
        SettingsRow(Icons.Filled.Wifi, "Network & internet", true, 0f, compact = true)
        SettingsRow(Icons.Filled.Devices, "Connected devices", true, 0f, compact = true)
        SettingsRow(Icons.Filled.Apps, "Apps", true, 0f, compact = true)
        SettingsRow(Icons.Filled.Notifications, "Notifications", true, 0f, compact = true)
        SettingsRow(Icons.Filled.BatteryFull, "Battery", true, 0f, compact = true)
        SettingsRow(Icons.Filled.Brightness6, "Display", true, 0f, compact = true)
        SettingsRow(Icons.Filled.Settings, "System", true, highlightAlpha, compact = true)
    }
}

/**
 * Gboard is always drawn switched on with no highlight. The Relay switch mirrors relayEnabled and
 * is the only row that pulses.
 */
@Composable
private fun ManageKeyboardsScreen(
    relayEnabled: Boolean,
    highlightAlpha: Float,
) {
    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
        TopBar("On-screen keyboard", showBack = true)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp)
                .background(Color.White, RoundedCornerShape(10.dp)),
            horizontalAlignment = Alignment.Start,
        ) {
            KeyboardToggleRow("Gboard", checked = true, highlightAlpha = 0f)
            HorizontalDivider(color = Color(0xFFE6E6E6))
            KeyboardToggleRow("Relay", checked = relayEnabled, highlightAlpha = highlightAlpha)
        }
    }
}

@Composable
private fun SecurityNoticeScene(highlightAlpha: Float) {
    // A 35% black scrim over the screen imitates a system dialog backdrop, with the card centred
    // on top.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)),
        contentAlignment = Alignment.Center) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            Column(modifier = Modifier.padding(14.dp), horizontalAlignment = Alignment.Start) {
                Icon(Icons.Filled.Warning, null, Modifier.size(20.dp), tint = Color(0xFFE0A030))
                Spacer(Modifier.height(8.dp))
                Text("Use Relay?", color = Color(0xFF1A1A1A), fontSize = 13.sp,
                    fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(
                    "This app might be able to collect everything you type, including passwords " +
                        "and credit card numbers. Relay never sends what you type anywhere.",
                    color = Color(0xFF5F6368), fontSize = 9.5.sp, lineHeight = 12.sp,
                )
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons have empty click handlers, because the scene is only a picture
                    // of the dialog.
                    TextButton(onClick = {}) { androidx.compose.material3.Text("Cancel") }
                    Spacer(Modifier.width(4.dp))
                    // OK button region with tap-pulse overlay.
                    Box(contentAlignment = Alignment.TopStart) {
                        Button(
                            onClick = {},
                            colors = ButtonDefaults.buttonColors(
                                containerColor = RelayTheme.colors.accent,
                            ),
                            contentPadding = androidx.compose.foundation.layout.PaddingValues(
                                horizontal = 14.dp, vertical = 4.dp,
                            ),
                        ) { androidx.compose.material3.Text("OK") }
                        // matchParentSize doesn't add to the parent's measured size, so this Box
                        // takes the Button's bounds. RoundedCornerShape(50) rounds each corner by
                        // half the height, which makes the tint a pill that fits over the button.
                        Box(
                            Modifier
                                .matchParentSize()
                                .background(
                                    RelayTheme.colors.accent.copy(alpha = highlightAlpha),
                                    RoundedCornerShape(50),
                                ),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The picker sheet is pushed to the bottom by Arrangement.Bottom. Gboard gets !relaySelected, so
 * exactly one of the two radios is drawn selected.
 */
@Composable
private fun KeyboardSwitcherScene(relaySelected: Boolean, highlightAlpha: Float) {
    // The input-method picker sheet at the bottom of the screen.
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF1F3F4)),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Color.White,
                    RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp),
                )
                .padding(vertical = 6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Choose input method",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                color = Color(0xFF5F6368),
                fontSize = 10.sp,
            )
            KeyboardRadioRow("Gboard", selected = !relaySelected, highlightAlpha = 0f)
            KeyboardRadioRow("Relay", selected = relaySelected, highlightAlpha = highlightAlpha)
        }
    }
}

// ── Atoms ────────────────────────────────────────────────────────────────────

@Composable
private fun TopBar(title: String, showBack: Boolean) {
    // A title row with an optional back arrow. The 8 dp spacer comes only with the arrow, so
    // titles without one start flush at the 10 dp padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showBack) {
            Icon(Icons.Filled.ArrowBack, "Back", Modifier.size(14.dp), tint = Color(0xFF1A1A1A))
            Spacer(Modifier.width(8.dp))
        }
        Text(
            title,
            color = Color(0xFF1A1A1A),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = geist,
        )
    }
}

/**
 * A white rounded card row with an icon, a label and an optional chevron, plus a tint layer
 * stacked above it. compact shrinks the icon from 15 to 13 dp, the label from 11 to 10 sp and the
 * vertical padding, so the seven-row home list takes less height.
 */
@Composable
private fun SettingsRow(
    icon: ImageVector,
    label: String,
    showChevron: Boolean,
    highlightAlpha: Float,
    compact: Boolean = false,
) {
    // In compact mode a row's vertical padding is 1 dp outside the card plus 5 dp inside it.
    // Otherwise it is 3 dp plus 9 dp.
    val iconSize = if (compact) 13.dp else 15.dp
    val labelSize = if (compact) 10.sp else 11.sp
    Box(contentAlignment = Alignment.TopStart) {
        // The padding before background leaves the gap around each white card, and the padding
        // after it spaces the content inside the card.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = if (compact) 1.dp else 3.dp)
                .background(Color.White, RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = if (compact) 5.dp else 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, null, Modifier.size(iconSize), tint = Color(0xFF5F6368))
            Spacer(Modifier.width(10.dp))
            // weight(1f) lets the label take the leftover width, which pushes the chevron to the
            // row's end.
            Text(label, modifier = Modifier.weight(1f), color = Color(0xFF1A1A1A), fontSize = labelSize)
            if (showChevron) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                    Modifier.size(14.dp), tint = Color(0xFF9AA0A6))
            }
        }
        // This overlay repeats the outer padding of the row. That makes the tint cover only the
        // white card and not the surrounding gap, and both must change together to stay lined up.
        Box(
            Modifier
                .matchParentSize()
                .padding(horizontal = 10.dp, vertical = if (compact) 1.dp else 3.dp)
                .background(
                    RelayTheme.colors.accent.copy(alpha = highlightAlpha),
                    RoundedCornerShape(8.dp),
                ),
        )
    }
}

/**
 * A keyboard row with a display-only switch. onCheckedChange = null makes the Switch show the
 * checked state without reacting to taps.
 */
@Composable
private fun KeyboardToggleRow(label: String, checked: Boolean, highlightAlpha: Float) {
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Keyboard, null, Modifier.size(15.dp), tint = Color(0xFF5F6368))
            Spacer(Modifier.width(10.dp))
            Text(label, modifier = Modifier.weight(1f), color = Color(0xFF1A1A1A), fontSize = 11.sp)
            Switch(
                checked = checked,
                onCheckedChange = null,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = RelayTheme.colors.accent,
                ),
            )
        }
        // Unlike SettingsRow, this tint has no inset, so it covers the row's full padded bounds
        // inside the white list card.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    RelayTheme.colors.accent.copy(alpha = highlightAlpha),
                    RoundedCornerShape(8.dp),
                ),
        )
    }
}

/**
 * A radio row for the input-method picker. onClick = null makes the RadioButton show selection
 * without handling clicks, and the tint overlay covers the whole padded row.
 */
@Composable
private fun KeyboardRadioRow(label: String, selected: Boolean, highlightAlpha: Float) {
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(
                selected = selected,
                onClick = null,
                colors = RadioButtonDefaults.colors(selectedColor = RelayTheme.colors.accent),
            )
            Spacer(Modifier.width(6.dp))
            Text(label, color = Color(0xFF1A1A1A), fontSize = 11.sp)
        }
        Box(
            Modifier
                .matchParentSize()
                .background(
                    RelayTheme.colors.accent.copy(alpha = highlightAlpha),
                    RoundedCornerShape(8.dp),
                ),
        )
    }
}

/**
 * Scenes 0–2 make "Turn on Relay" the active label, and scene 3 or higher makes "Select Relay"
 * active. For example, scene 1 bolds only the first chip and scene 4 only the second, while a
 * negative index would bold neither. The done marks come from the flags and are independent of the
 * step.
 */
@Composable
private fun StepChips(relayEnabled: Boolean, relaySelected: Boolean, step: Int) {
    // The theme colours are read once here and passed down so both chips use the same palette.
    val colors = RelayTheme.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The first chip's check depends only on relayEnabled, even while the animation is showing
        // a later scene.
        StepChip("Turn on Relay", relayEnabled, active = step in 0..2, colors = colors)
        // The second chip's check depends only on relaySelected, so it can show a check before the
        // first chip does if the flags disagree.
        StepChip("Select Relay", relaySelected, active = step >= 3, colors = colors)
    }
}

/**
 * A 16 dp circle is green with a white check when done, otherwise the theme's line colour with no
 * mark. The label switches to semibold ink when active and to normal weight in the sub colour
 * otherwise.
 */
@Composable
private fun StepChip(label: String, done: Boolean, active: Boolean, colors: RelayColors) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(16.dp)
                .background(if (done) Color(0xFF2E9B4F) else colors.line, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The check glyph is drawn only for done steps, so an unfinished step shows an empty
            // circle.
            if (done) {
                Text("✓", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(5.dp))
        Text(
            label,
            fontSize = 10.sp,
            fontFamily = geist,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            color = if (active) colors.ink else colors.sub,
        )
    }
}
