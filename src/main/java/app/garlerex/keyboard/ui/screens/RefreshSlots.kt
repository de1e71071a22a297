package app.garlerex.keyboard.ui.screens

import android.content.Context

import app.garlerex.keyboard.data.calendar.BookingsAccount
import app.garlerex.keyboard.data.calendar.ClinikoAccount

/**
 * Re-fetches the open slots of the bookings account.
 */
internal suspend fun refreshSlots(ctx: Context) {
    // No dispatcher switch here, so it runs in the caller's coroutine context.
    BookingsAccount.refreshSlots(ctx)
}

/**
 * Thin wrapper; refreshSlotsAndReload runs it inside Dispatchers.IO, off the main thread.
 */
internal fun refreshClinikoSlots(ctx: Context) = ClinikoAccount.refreshSlots(ctx)

