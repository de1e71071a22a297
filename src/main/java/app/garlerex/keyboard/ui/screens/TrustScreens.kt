/*
 * Compose screens that present the app's privacy claims: a first-launch screen with a fixed list
 * of fact cards and a Continue button, and a longer screen of bullet points ending in an offline
 * self-check. Both read colours from RelayTheme.colors and switch some surfaces on its dark flag,
 * using fixed light colours otherwise. The first-launch screen navigates nowhere itself; the
 * button only invokes the caller's onContinue. Both screens scroll vertically so the text fits
 * short displays.
 */
package app.garlerex.keyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AirplanemodeActive
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garlerex.keyboard.ui.components.PillButton
import app.garlerex.keyboard.ui.components.RelayWordmark
import app.garlerex.keyboard.ui.components.SoftCard
import app.garlerex.keyboard.ui.theme.RelayTheme

/**
 * List order is display order on the first-launch screen; each entry becomes one TrustFactCard
 * showing its icon, title and body.
 */
private val TRUST_FACTS = listOf(
    TrustFact(Icons.Filled.Lock, "Encrypted on your device", "Your vault is stored only here. Relay has no server that can read it."),
    TrustFact(Icons.Filled.Fingerprint, "Locked with your fingerprint or face", "Unlock opens Relay, and bank details, cards, passports and IDs ask again."),
    TrustFact(Icons.Filled.AirplanemodeActive, "Works offline", "Turn on Aeroplane Mode and Relay still works. That is the proof."),
)

/** First-launch screen explaining how the vault is protected. */
@Composable
fun FirstLaunchTrustContent(onContinue: () -> Unit) {
    val c = RelayTheme.colors
    // The outer Box paints the ground colour across the whole screen, including any area the
    // scrolling column leaves uncovered.
    Box(Modifier.fillMaxSize().background(c.ground), contentAlignment = Alignment.TopStart) {
        // verticalScroll comes before padding in the chain, so the padding sits inside the
        // scrolled content and moves with it instead of staying pinned to the screen edges.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 18.dp,
                top = 48.dp, end = 18.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // A full-width Box centres the wordmark even though the parent column aligns its
            // children to the start.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { RelayWordmark() }
            Spacer(Modifier.height(28.dp))
            Text("Your data stays on this phone.", color = c.ink, fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold, lineHeight = 34.sp)
            Spacer(Modifier.height(20.dp))
            // spacedBy puts 12dp between cards, so no Spacer is needed between them.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                TRUST_FACTS.forEach { f ->
                    TrustFactCard(f)
                }
            }
            Spacer(Modifier.height(28.dp))
            PillButton("Continue", onClick = onContinue, modifier = Modifier.fillMaxWidth())
            // The parent column has no spacing, so the 14dp top padding alone sets the gap between
            // the button and this footnote.
            Text(
                "Sync between devices is optional and end-to-end encrypted.",
                color = c.sub, fontSize = 12.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 14.dp, end = 8.dp),
            )
        }
    }
}

/**
 * Draws one fact as a square icon tile beside a title and body text, with both aligned to the top
 * of the row.
 */
@Composable
private fun TrustFactCard(fact: TrustFact) {
    val c = RelayTheme.colors
    SoftCard(Modifier.fillMaxWidth(), padding = PaddingValues(12.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Box(Modifier.size(32.dp).background(c.ink, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center) {
                // The content description is null, so accessibility services skip the icon and
                // read only the title and body.
                Icon(fact.icon, null, Modifier.size(16.dp), tint = Color.White)
            }
            Column(Modifier.padding(start = 12.dp), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Text(fact.title, color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // In dark theme the body uses the theme's sub colour; in light theme it uses a
                // fixed dark grey instead of a theme colour.
                Text(fact.body, color = if (c.dark) c.sub else Color(0xFF3A3A36), fontSize = 13.sp,
                    lineHeight = 17.sp, modifier = Modifier.padding(top = 1.dp))
            }
        }
    }
}

/** Fuller explanation of how Relay protects the vault. */
@Composable
fun HowRelayProtectsYouContent() {
    val c = RelayTheme.colors
    // As on the first-launch screen, padding after verticalScroll scrolls with the content;
    // spacedBy sets a 14dp gap between the heading, the card and the callout.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start,
    ) {
        Text("How Relay protects you", color = c.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        SoftCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // The list is built inline on each composition; every string becomes one bulleted
                // row.
                listOf(
                    "Your vault lives only on this phone, encrypted at rest -- Relay has no server that can read it.",
                    "Fingerprint or face unlock opens Relay, and bank details, cards, passports and IDs ask again.",
                    "The keyboard and Autofill never have internet access -- they physically cannot phone home.",
                    "Sync between devices is optional, and end-to-end encrypted when you turn it on.",
                    "You can mark any item sensitive yourself, on top of the categories Relay protects by default.",
                ).forEach { line ->
                    Row(verticalAlignment = Alignment.Top) {
                        // The bullet is a separate Text inside a Row, so a wrapped item continues
                        // under the start of its own text rather than under the bullet.
                        Text("•  ", color = c.sub, fontSize = 14.sp)
                        Text(line, color = c.ink, fontSize = 14.sp, lineHeight = 19.sp)
                    }
                }
            }
        }
        // The callout uses the theme card colour in dark mode and a fixed pale green in light
        // mode; background is applied before padding, so the colour fills the padded area.
        Column(
            Modifier.fillMaxWidth().background(if (c.dark) c.card else Color(0xFFF1F8F3), RoundedCornerShape(14.dp)).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start,
        ) {
            Text("Check it yourself", color = c.green, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("Turn on Aeroplane Mode, open Relay, and everything still works -- the keyboard, Autofill, your whole vault. That is the proof it never needed the internet.",
                color = c.ink, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}
