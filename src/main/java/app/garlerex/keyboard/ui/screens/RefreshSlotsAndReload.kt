/*
 * Runs refreshClinikoSlots on the IO dispatcher, then reloads the given states through
 * reloadCliniko, and clears busy last.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import app.garlerex.keyboard.data.calendar.ClinikoAccount
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshSlotsAndReload(
    ctx: Context,
    connected: MutableState<Boolean>,
    chosenType: MutableState<ClinikoAccount.ApptType?>,
    lastRefresh: MutableState<Instant?>,
    status: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    // withContext suspends until the refresh returns, so the reload starts only after it.
    withContext(Dispatchers.IO) { refreshClinikoSlots(ctx) }
    reloadCliniko(ctx, connected, chosenType, lastRefresh, status)
    // Skipped if either call throws, which leaves busy unchanged.
    busy.value = false
}
