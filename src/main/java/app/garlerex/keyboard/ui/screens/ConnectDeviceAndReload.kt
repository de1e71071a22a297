/*
 * Connects the device calendar on the IO dispatcher, passes the caller's Compose state holders to
 * reload, and then clears the refreshing flag. These steps run strictly in order, because
 * withContext suspends until the connect returns.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context

import app.garlerex.keyboard.data.calendar.CalendarAccounts

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Connects the device calendar on the IO dispatcher, reloads the section
 * state and clears the refreshing flag.
 */
internal suspend fun connectDeviceAndReload(
    ctx: Context,
    connections: androidx.compose.runtime.MutableState<List<CalendarAccounts.Connection>>,
    lastRefresh: androidx.compose.runtime.MutableState<Instant?>,
    status: androidx.compose.runtime.MutableState<String?>,
    deviceOn: androidx.compose.runtime.MutableState<Boolean>,
    hasCalendarPermission: androidx.compose.runtime.MutableState<Boolean>,
    deviceSourceLabel: androidx.compose.runtime.MutableState<String>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The blocking connect call runs on the IO dispatcher, and the function resumes on the
    // caller's dispatcher afterward.
    withContext(Dispatchers.IO) { CalendarAccounts.connectDevice(ctx) }
    reload(ctx, connections, lastRefresh, status, deviceOn, hasCalendarPermission, deviceSourceLabel)
    // The flag is cleared last, so it stays true through both the connect and the reload.
    refreshing.value = false
}
