package app.garlerex.keyboard.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.garlerex.keyboard.data.DocumentIntake.ScanDraft

/**
 * Entries must be Strings, or the cast throws; selection uses exact, case-sensitive equality with
 * the draft's person.
 */
internal class ScanPersonItem(private val items: List<*>, private val draft: MutableState<ScanDraft>) : Function2<LazyItemScope, Int, Unit> { @Composable override fun invoke(p1: LazyItemScope, p2: Int) { val s = items[p2] as String; val selected = readDraft(draft).person == s; PersonChip(name = s, selected = selected, onClick = SelectPersonAction(s, draft)) } }
