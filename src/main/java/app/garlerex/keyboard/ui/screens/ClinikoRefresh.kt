/*
 * Fetches appointment types off the main thread, publishes them, then reloads the Cliniko
 * connection state before clearing the busy flag.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context
import app.garlerex.keyboard.data.calendar.ClinikoAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clinikoRefresh(
    ctx: Context,
    apptTypes: androidx.compose.runtime.MutableState<List<ClinikoAccount.ApptType>>,
    connected: androidx.compose.runtime.MutableState<Boolean>,
    chosenType: androidx.compose.runtime.MutableState<ClinikoAccount.ApptType?>,
    lastRefresh: androidx.compose.runtime.MutableState<java.time.Instant?>,
    status: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Runs the fetch on the IO dispatcher; the result comes back to the caller's context, where
    // the state writes below happen.
    val types = withContext(Dispatchers.IO) { fetchApptTypes(ctx) }
    apptTypes.value = types
    reloadCliniko(ctx, connected, chosenType, lastRefresh, status)
    busy.value = false
}
