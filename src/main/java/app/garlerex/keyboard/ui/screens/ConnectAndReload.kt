package app.garlerex.keyboard.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import app.garlerex.keyboard.data.calendar.ClinikoAccount
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Connects with the entered key off the main thread, clears the key field and refreshes the section state.
internal suspend fun connectAndReload(
    ctx: Context,
    trimmed: String,
    keyField: MutableState<String>,
    connected: MutableState<Boolean>,
    chosenType: MutableState<ClinikoAccount.ApptType?>,
    lastRefresh: MutableState<Instant?>,
    status: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    // The key field is cleared only after connect returns without throwing.
    withContext(Dispatchers.IO) { connectClinikoAccount(ctx, trimmed) }
    keyField.value = ""
    reloadCliniko(ctx, connected, chosenType, lastRefresh, status)
    // Cleared last, so busy stays true until the reload has updated the section state.
    busy.value = false
}
