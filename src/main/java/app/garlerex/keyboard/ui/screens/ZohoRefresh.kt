/*
 * Asks ZohoAccount to refresh slots on the IO dispatcher, then reloads the connection, chosen
 * service, refresh time and status before clearing the busy flag.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context
import app.garlerex.keyboard.data.calendar.ZohoAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun zohoRefresh(
    ctx: Context,
    connected: androidx.compose.runtime.MutableState<Boolean>,
    chosenService: androidx.compose.runtime.MutableState<ZohoAccount.Service?>,
    lastRefresh: androidx.compose.runtime.MutableState<java.time.Instant?>,
    status: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) { ZohoAccount.refreshSlots(ctx) }
    zohoReload(ctx, connected, chosenService, lastRefresh, status)
    // Cleared last, once the refresh and the reload have both returned.
    busy.value = false
}
