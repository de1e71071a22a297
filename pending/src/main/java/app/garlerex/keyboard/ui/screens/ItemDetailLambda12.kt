package app.garlerex.keyboard.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.ui.Haptics
import app.garlerex.keyboard.ui.theme.RelayColors
import kotlinx.coroutines.CoroutineScope

/**
 * Column content of the item detail screen; forwards the captured state to the screen's content body.
 */
class ItemDetailLambda12(private val draft: MutableState<*>, private val flag: Boolean, private val scope: CoroutineScope, private val context: Context, private val pending: MutableState<*>, private val confirm: MutableState<*>, private val haptics: Haptics, private val colors: RelayColors, private val item: VaultItem, private val showDialog: MutableState<*>
) : Function3<ColumnScope, Composer, Int, Unit> { override fun invoke(p1: ColumnScope, p2: Composer, p3: Int) = itemDetailScreenLambda12(draft, flag, scope, context, pending, confirm, haptics, colors, item, showDialog, p1, p2, p3) }
