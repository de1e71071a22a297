/*
 * Applies the user's choice of business by passing it to BookingsAccount on the IO dispatcher. It
 * then refills the screen's state holders from BookingsAccount and clears busy last.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import app.garlerex.keyboard.data.calendar.BookingsAccount
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun chooseBusinessOpening(
    ctx: Context,
    biz: BookingsAccount.Business,
    connectedEmail: MutableState<String?>,
    chosenBusiness: MutableState<BookingsAccount.Business?>,
    lastRefresh: MutableState<Instant?>,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) { BookingsAccount.choose(ctx, biz) }
    // This runs only after withContext returns, so the reload reads whatever choose saved.
    reloadBusinessOpenings(ctx, connectedEmail, chosenBusiness, lastRefresh, status)
    setBusy(busy, false)
}
