package app.garlerex.keyboard.ui.activation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.garlerex.keyboard.ui.reveal
import app.garlerex.keyboard.ui.theme.RelayColors

/** Lazy-list item showing one message of the practice thread, highlighted when its id matches. */
@Composable
fun LazyItemScope.PracticeMessageItem(items: List<PracticeMessage>, index: Int, highlightId: String, colors: RelayColors) {
  // Throws IndexOutOfBoundsException if index is outside items.
  val m = items[index]
  // A highlightId that matches no message leaves every row unhighlighted.
  MessageRow(m, highlightId == m.id, colors, Modifier.reveal())
}
