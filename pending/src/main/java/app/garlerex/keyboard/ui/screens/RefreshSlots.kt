package app.garlerex.keyboard.ui.screens

import android.content.Context

import app.garlerex.keyboard.data.calendar.BookingsAccount

/**
 * Re-fetches the open slots of the bookings account.
 */
internal suspend fun refreshSlots(ctx: Context) {
    // No dispatcher switch here, so it runs in the caller's coroutine context.
    BookingsAccount.refreshSlots(ctx)
}
