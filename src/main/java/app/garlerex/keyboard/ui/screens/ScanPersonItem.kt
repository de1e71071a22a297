package app.garlerex.keyboard.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.garlerex.keyboard.data.DocumentIntake.ScanDraft

/**
 * Selection uses exact, case-sensitive equality with the draft's person.
 */
/** `items(people.size) { i -> ... }` in [ScanReviewSheet]'s "Whose is this?" row. */
@Composable
internal fun ScanPersonItem(items: List<String>, draft: MutableState<ScanDraft>, index: Int) { val s = items[index]; val selected = readDraft(draft).person == s; PersonChip(name = s, selected = selected, onClick = SelectPersonAction(s, draft)) }
