/*
 * Disconnects the device calendar on the IO dispatcher, then passes the caller's Compose state
 * holders to reload. Unlike the connect variant, it takes no refreshing flag, so any busy
 * indicator must be reset by the caller.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context

import app.garlerex.keyboard.data.calendar.CalendarAccounts

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs disconnectDevice on the IO dispatcher, then reloads the section state.
 */
internal suspend fun disconnectAndReload(
    ctx: Context,
    connections: androidx.compose.runtime.MutableState<List<CalendarAccounts.Connection>>,
    lastRefresh: androidx.compose.runtime.MutableState<Instant?>,
    status: androidx.compose.runtime.MutableState<String?>,
    deviceOn: androidx.compose.runtime.MutableState<Boolean>,
    hasCalendarPermission: androidx.compose.runtime.MutableState<Boolean>,
    deviceSourceLabel: androidx.compose.runtime.MutableState<String>,
) {
    // withContext suspends until disconnectDevice completes, so reload never runs before the
    // disconnect has finished.
    withContext(Dispatchers.IO) { CalendarAccounts.disconnectDevice(ctx) }
    reload(ctx, connections, lastRefresh, status, deviceOn, hasCalendarPermission, deviceSourceLabel)
}
