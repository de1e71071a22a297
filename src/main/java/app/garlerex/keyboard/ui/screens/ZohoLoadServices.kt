/*
 * Loads the Zoho service list on the IO dispatcher, publishes it, then reloads the remaining Zoho
 * state and clears the busy flag.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context
import app.garlerex.keyboard.data.calendar.ZohoAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun zohoLoadServices(
    ctx: Context,
    services: androidx.compose.runtime.MutableState<List<ZohoAccount.Service>>,
    connected: androidx.compose.runtime.MutableState<Boolean>,
    chosenService: androidx.compose.runtime.MutableState<ZohoAccount.Service?>,
    lastRefresh: androidx.compose.runtime.MutableState<java.time.Instant?>,
    status: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    val svcs = withContext(Dispatchers.IO) { ZohoAccount.fetchServices(ctx) }
    // Replaces the whole previous list; this write happens on the caller's context once the IO
    // fetch has returned.
    services.value = svcs
    zohoReload(ctx, connected, chosenService, lastRefresh, status)
    busy.value = false
}
