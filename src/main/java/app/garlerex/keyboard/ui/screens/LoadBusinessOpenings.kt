/*
 * Fetches the business list on the IO dispatcher and stores it in the caller's state. It then
 * copies the other account fields back from BookingsAccount and clears busy.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import app.garlerex.keyboard.data.calendar.BookingsAccount
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadBusinessOpenings(
    ctx: Context,
    businesses: MutableState<List<BookingsAccount.Business>?>,
    connectedEmail: MutableState<String?>,
    chosenBusiness: MutableState<BookingsAccount.Business?>,
    lastRefresh: MutableState<Instant?>,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Whatever fetchBusinesses returns, null included, is stored unchanged, since the state
    // holder's type is nullable.
    val list = withContext(Dispatchers.IO) { BookingsAccount.fetchBusinesses(ctx) }
    setBusinesses(businesses, list)
    reloadBusinessOpenings(ctx, connectedEmail, chosenBusiness, lastRefresh, status)
    setBusy(busy, false)
}
