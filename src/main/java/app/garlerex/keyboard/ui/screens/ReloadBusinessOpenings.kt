/*
 * Helpers shared by the three business-openings actions. One copies four values read from
 * BookingsAccount into Compose state, and the other two each assign a single state value.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import app.garlerex.keyboard.data.calendar.BookingsAccount
import java.time.Instant

// ─── Shared helpers for the business openings section ───

/** Reload the persisted account state into the caller's mutable state. */
internal fun reloadBusinessOpenings(
    ctx: Context,
    connectedEmail: MutableState<String?>,
    chosenBusiness: MutableState<BookingsAccount.Business?>,
    lastRefresh: MutableState<Instant?>,
    status: MutableState<String?>,
) {
    // This function does not suspend, so these four reads run on the caller's context, not on
    // Dispatchers.IO.
    connectedEmail.value = BookingsAccount.connectedEmail(ctx)
    chosenBusiness.value = BookingsAccount.chosenBusiness(ctx)
    lastRefresh.value = BookingsAccount.lastRefresh(ctx)
    status.value = BookingsAccount.status(ctx)
}

/**
 * Writing MutableState.value makes Compose recompose whatever reads this flag.
 */
internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

internal fun setBusinesses(
    businesses: MutableState<List<BookingsAccount.Business>?>,
    value: List<BookingsAccount.Business>?,
) {
    businesses.value = value
}
