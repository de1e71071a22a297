/*
 * Sets the draft's person to this name by writing back a copy of the current draft.
 */
package app.garlerex.keyboard.ui.screens

import androidx.compose.runtime.MutableState
import app.garlerex.keyboard.data.DocumentIntake.ScanDraft

internal class SelectPersonAction(private val name: String, private val draft: MutableState<ScanDraft>) : Function0<Unit> { override fun invoke() = writeDraft(draft, readDraft(draft).copy(person = name)) }
