/*
 * Asks BookingsAccount to refresh its slots on the IO dispatcher. It then copies the saved account
 * state back into the screen's holders and clears busy.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import app.garlerex.keyboard.data.calendar.BookingsAccount
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshBusinessOpeningsSlots(
    ctx: Context,
    connectedEmail: MutableState<String?>,
    chosenBusiness: MutableState<BookingsAccount.Business?>,
    lastRefresh: MutableState<Instant?>,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) { BookingsAccount.refreshSlots(ctx) }
    // Reading back only after the IO work finishes lets the holders pick up whatever refreshSlots
    // saved.
    reloadBusinessOpenings(ctx, connectedEmail, chosenBusiness, lastRefresh, status)
    setBusy(busy, false)
}
