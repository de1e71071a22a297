/*
 * Records the chosen Zoho service off the main thread, then reloads the Zoho state and clears the
 * busy flag.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context
import app.garlerex.keyboard.data.calendar.ZohoAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun zohoChoose(
    ctx: Context,
    svc: ZohoAccount.Service,
    connected: androidx.compose.runtime.MutableState<Boolean>,
    chosenService: androidx.compose.runtime.MutableState<ZohoAccount.Service?>,
    lastRefresh: androidx.compose.runtime.MutableState<java.time.Instant?>,
    status: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    // withContext suspends until choose returns, so the reload below runs only after choose has
    // completed.
    withContext(Dispatchers.IO) { ZohoAccount.choose(ctx, svc) }
    zohoReload(ctx, connected, chosenService, lastRefresh, status)
    busy.value = false
}
