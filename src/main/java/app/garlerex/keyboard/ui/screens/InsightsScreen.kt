/*
 * Shows a scrollable summary of the usage counts in an AppStats value. InsightsScreen turns five
 * of its fields into text with string templates and passes each to the private Kpi helper, which
 * draws a number over a label inside a SoftCard. There are two rows of two cards and one
 * full-width card, followed by a card of fixed privacy text, all coloured from RelayTheme.colors.
 */
package app.garlerex.keyboard.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garlerex.keyboard.data.AppStats
import app.garlerex.keyboard.ui.components.SoftCard
import app.garlerex.keyboard.ui.theme.RelayTheme
import app.garlerex.keyboard.ui.theme.geist

@Composable
fun InsightsScreen(stats: AppStats, modifier: Modifier = Modifier) {
    val c = RelayTheme.colors
    // The caller's modifier is extended, not replaced; verticalScroll comes before padding, so the
    // 20 dp inset scrolls along with the content.
    Column(
        modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Insights", color = c.ink, fontSize = 30.sp, fontWeight = FontWeight.Medium, fontFamily = geist)
        Text("What Relay has saved you so far, measured on this device.", color = c.sub, fontSize = 14.sp)

        // Both cards get weight 1f, so they share the row width left after the 12 dp gap equally.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
            // Values are not formatted, so a count of 12345 shows as "12345".
            Kpi("${stats.charsSaved}", "keystrokes not typed", Modifier.weight(1f))
            Kpi("${stats.minutesSaved}", "minutes given back", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
            Kpi("${stats.inserts}", "keyboard inserts", Modifier.weight(1f))
            Kpi("${stats.itemsSaved}", "items in your vault", Modifier.weight(1f))
        }
        // With no partner card, this one uses fillMaxWidth instead of a weight.
        Kpi("${stats.documents}", "documents ready to send", Modifier.fillMaxWidth())

        SoftCard(Modifier.fillMaxWidth()) {
            Text("Private by design", color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "These counts are computed on your phone from your own use of the keyboard. " +
                    "The Relay keyboard has no network permission at all. It physically cannot phone home.",
                color = c.sub, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

@Composable
private fun Kpi(value: String, label: String, modifier: Modifier = Modifier) {
    val c = RelayTheme.colors
    // The caller's modifier sets the card's width, and Kpi passes its own 16 dp horizontal and 22
    // dp vertical padding to SoftCard.
    SoftCard(
        modifier,
        padding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp, vertical = 22.dp),
    ) {
        Text(value, color = c.green, fontSize = 36.sp, fontWeight = FontWeight.Medium, fontFamily = geist)
        Text(label, color = c.sub, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
    }
}
