package app.garlerex.keyboard.ui.screens

import android.content.Context

import app.garlerex.keyboard.data.calendar.CalendarAccounts

/**
 * Refreshes the busy data of the connected calendars.
 */
internal fun refreshBusy(ctx: Context) {
    // Not suspend, so it runs on the caller's thread.
    CalendarAccounts.refreshBusy(ctx)
}
