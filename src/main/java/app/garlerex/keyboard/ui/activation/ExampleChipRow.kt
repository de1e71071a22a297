/*
 * Renders one lazy-list entry as a rounded, accent-bordered card showing a small label above an
 * example's message, and passes the example to onTap when the card is tapped. Because clickable
 * comes before padding in the modifier chain, the padded margin also responds to taps.
 */
package app.garlerex.keyboard.ui.activation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garlerex.keyboard.domain.ExampleItem
import app.garlerex.keyboard.ui.theme.RelayColors
import app.garlerex.keyboard.ui.theme.geist

/** A tappable example card in the example chip row. */
@Composable
fun LazyItemScope.ExampleChipRowItem(items: List<ExampleItem>, index: Int, colors: RelayColors, onTap: (ExampleItem) -> Unit) {
  // The index must lie within items, or this lookup throws. The item read here is both the one
  // displayed and the one passed to onTap, so a tap reports the card the user sees.
  val p = items[index]
  Column(
    modifier = Modifier
      .background(colors.card, RoundedCornerShape(12.dp))
      .border(BorderStroke(1.dp, colors.accent.copy(alpha = 0.35f)), RoundedCornerShape(12.dp))
      .clickable { onTap(p) }
      .padding(horizontal = 12.dp, vertical = 8.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Uppercase micro-label.
    Text("EXAMPLE", color = colors.accent, fontSize = 8.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)
    // Fixed 2 dp gap between the 8.5 sp label and the 12 sp message text.
    Spacer(Modifier.height(2.dp))
    // Show just the message ("Example: " stripped) so the chip reads as the message.
    Text(p.label.removePrefix("Example: "), color = colors.ink, fontSize = 12.sp, fontFamily = geist)
  }
}
