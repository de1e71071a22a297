package app.garlerex.keyboard.ui.screens

import android.content.Context
import app.garlerex.keyboard.data.calendar.ClinikoAccount

/**
 * Thin wrapper; refreshSlotsAndReload runs it inside Dispatchers.IO, off the main thread.
 */
internal fun refreshClinikoSlots(ctx: Context) = ClinikoAccount.refreshSlots(ctx)
