/*
 * Disconnects one given connection on the IO dispatcher, then passes the same state holders to
 * reload. The disconnect finishes before reload starts, because withContext suspends until its
 * block returns.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context

import app.garlerex.keyboard.data.calendar.CalendarAccounts

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Disconnects [conn] on the IO dispatcher, then reloads the section state.
 */
internal suspend fun disconnectConnectionAndReload(
    ctx: Context,
    conn: CalendarAccounts.Connection,
    connections: androidx.compose.runtime.MutableState<List<CalendarAccounts.Connection>>,
    lastRefresh: androidx.compose.runtime.MutableState<Instant?>,
    status: androidx.compose.runtime.MutableState<String?>,
    deviceOn: androidx.compose.runtime.MutableState<Boolean>,
    hasCalendarPermission: androidx.compose.runtime.MutableState<Boolean>,
    deviceSourceLabel: androidx.compose.runtime.MutableState<String>,
) {
    withContext(Dispatchers.IO) { CalendarAccounts.disconnect(ctx, conn) }
    // Nothing here removes conn from connections; the list state is passed to reload as it is.
    reload(ctx, connections, lastRefresh, status, deviceOn, hasCalendarPermission, deviceSourceLabel)
}
