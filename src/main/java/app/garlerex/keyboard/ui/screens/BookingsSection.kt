/*
 * Builds the Bookings card in settings, where the user links Microsoft Bookings, Cliniko and Zoho
 * Bookings as sources for the keyboard's openings key. Each provider's view is a set of remembered
 * MutableState values that the reload functions fill from the account objects. The action helpers
 * receive those same states so they can update them after their work. One shared busy flag is set
 * whenever a job is launched and disables every action button in the card while it is set. The
 * whole card is read again on each resume, because connecting finishes outside the app.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import app.garlerex.keyboard.data.calendar.BookingsAccount
import app.garlerex.keyboard.data.calendar.ClinikoAccount
import app.garlerex.keyboard.data.calendar.ZohoAccount
import app.garlerex.keyboard.ui.OAuthConfig
import app.garlerex.keyboard.ui.components.SectionLabel
import app.garlerex.keyboard.ui.components.SoftCard
import app.garlerex.keyboard.ui.theme.RelayTheme
import java.time.Instant
import kotlinx.coroutines.launch

/** Reads the Cliniko part of the bookings section back from [ClinikoAccount]. */
internal fun reloadCliniko(
    ctx: Context,
    connected: MutableState<Boolean>,
    chosenType: MutableState<ClinikoAccount.ApptType?>,
    lastRefresh: MutableState<Instant?>,
    status: MutableState<String?>,
) {
    // Each state is overwritten outright from ClinikoAccount, so afterwards the view holds exactly
    // what the account reports, with nothing left over from earlier calls.
    connected.value = ClinikoAccount.connected(ctx)
    chosenType.value = ClinikoAccount.chosenType(ctx)
    lastRefresh.value = ClinikoAccount.lastRefresh(ctx)
    status.value = ClinikoAccount.status(ctx)
}

/** Reads the Zoho part of the bookings section back from [ZohoAccount]. */
internal fun zohoReload(
    ctx: Context,
    connected: MutableState<Boolean>,
    chosenService: MutableState<ZohoAccount.Service?>,
    lastRefresh: MutableState<Instant?>,
    status: MutableState<String?>,
) {
    // Zoho counts as connected only when it reports a connected email. A null email leaves the
    // section showing the Connect button.
    connected.value = ZohoAccount.connectedEmail(ctx) != null
    chosenService.value = ZohoAccount.chosenService(ctx)
    lastRefresh.value = ZohoAccount.lastRefresh(ctx)
    status.value = ZohoAccount.status(ctx)
}

/** Settings' booking services, whose free slots the keyboard's openings key inserts. */
@Composable
internal fun BookingsSection() {
    val ctx = LocalContext.current
    val c = RelayTheme.colors
    val scope = rememberCoroutineScope()
    // All three providers share busy. run sets it before launching, and the job helpers receive
    // it, so every Action button stays disabled until busy is cleared.
    val busy = remember { mutableStateOf(false) }
    val run = { job: suspend () -> Unit -> busy.value = true; scope.launch { job() } }

    val email = remember { mutableStateOf<String?>(null) }
    val business = remember { mutableStateOf<BookingsAccount.Business?>(null) }
    // businesses stays null until a Choose a business load fills it, so no business buttons appear
    // before the user asks for the list. The Cliniko and Zoho lists start empty instead, which has
    // the same effect.
    val businesses = remember { mutableStateOf<List<BookingsAccount.Business>?>(null) }
    val bizRefresh = remember { mutableStateOf<Instant?>(null) }
    val bizStatus = remember { mutableStateOf<String?>(null) }

    val clinikoOn = remember { mutableStateOf(false) }
    val apptType = remember { mutableStateOf<ClinikoAccount.ApptType?>(null) }
    val apptTypes = remember { mutableStateOf<List<ClinikoAccount.ApptType>>(emptyList()) }
    val clinikoRefreshAt = remember { mutableStateOf<Instant?>(null) }
    val clinikoStatus = remember { mutableStateOf<String?>(null) }
    // The typed Cliniko API key lives only in this composition state. It is trimmed before being
    // passed to the connect step, so stray spaces from pasting are dropped.
    val keyField = remember { mutableStateOf("") }
    // The gap is read once, when the section first composes. After that the gap buttons keep it in
    // step, because each one writes the store and this state in the same click.
    val gap = remember { mutableStateOf(BookingsAccount.gapMinutes(ctx)) }

    val zohoOn = remember { mutableStateOf(false) }
    val service = remember { mutableStateOf<ZohoAccount.Service?>(null) }
    val services = remember { mutableStateOf<List<ZohoAccount.Service>>(emptyList()) }
    val zohoRefreshAt = remember { mutableStateOf<Instant?>(null) }
    val zohoStatus = remember { mutableStateOf<String?>(null) }

    // A connect finishes in the browser and the redirect, so the section reads the accounts again
    // whenever the screen comes back.
    val reloadAll = {
        reloadBusinessOpenings(ctx, email, business, bizRefresh, bizStatus)
        reloadCliniko(ctx, clinikoOn, apptType, clinikoRefreshAt, clinikoStatus)
        zohoReload(ctx, zohoOn, service, zohoRefreshAt, zohoStatus)
    }
    OnResume(reloadAll)

    // Action is the single button style for the card. Disabling it while busy stops a second tap
    // from launching another job on the same scope.
    @Composable
    fun Action(label: String, onClick: () -> Unit) =
        TextButton(enabled = !busy.value, onClick = onClick) { Text(label, color = c.accent) }

    // All three read the one openings cache, so a part shows its refresh time only while connected;
    // its status is its own (a refused key says so before any connection).
    @Composable
    fun Footer(lastRefresh: Instant?, status: String?) {
        lastRefresh?.let { Text(refreshedText(it), color = c.sub, fontSize = 12.sp) }
        status?.let { Text(it, color = c.sub, fontSize = 12.sp) }
    }

    SectionLabel("Bookings")
    SoftCard(Modifier.fillMaxWidth()) {
        Text("Microsoft Bookings", color = c.ink)
        val connectedEmail = email.value
        // A null email means Bookings is not connected. The Connect button appears only when
        // Microsoft sign-in is configured, so an unconfigured build shows just the heading here.
        if (connectedEmail == null) {
            if (OAuthConfig.isMicrosoftConfigured()) Action("Connect Microsoft Bookings") { BookingsAccount.connect(ctx) }
        } else {
            Text("${business.value?.name ?: "No business chosen"} · $connectedEmail", color = c.sub)
            businesses.value?.forEach { biz ->
                Action(biz.name) { run { chooseBusinessOpening(ctx, biz, email, business, bizRefresh, bizStatus, busy) } }
            }
            Action("Choose a business") { run { loadBusinessOpenings(ctx, businesses, email, business, bizRefresh, bizStatus, busy) } }
            Action("Refresh Bookings") { run { refreshBusinessOpeningsSlots(ctx, email, business, bizRefresh, bizStatus, busy) } }
            // Disconnect calls the account directly, without run or busy. It then reloads all
            // three parts so every footer reflects the change at once.
            Action("Disconnect") { BookingsAccount.disconnect(ctx); reloadAll() }
            Text("Gap after each booking", color = c.ink)
            Row {
                // The gap is limited to 0, 15 or 30 minutes. The chosen option is highlighted by
                // comparing each value with gap's current value.
                listOf(0, 15, 30).forEach { m ->
                    TextButton(onClick = { BookingsAccount.setGapMinutes(ctx, m); gap.value = m }) {
                        Text("$m min", color = if (m == gap.value) c.accent else c.sub)
                    }
                }
            }
        }
        // takeIf hides the refresh time while Bookings is disconnected, but the status still
        // shows, so a message from a failed attempt stays visible.
        Footer(bizRefresh.value.takeIf { connectedEmail != null }, bizStatus.value)

        Text("Cliniko", color = c.ink)
        if (!clinikoOn.value) {
            OutlinedTextField(keyField.value, { keyField.value = it }, label = { Text("Cliniko API key") }, singleLine = true)
            Action("Connect Cliniko") {
                run { connectAndReload(ctx, keyField.value.trim(), keyField, clinikoOn, apptType, clinikoRefreshAt, clinikoStatus, busy) }
            }
        } else {
            Text(apptType.value?.let { "${it.name} · ${it.durationMinutes} min" } ?: "No appointment type chosen", color = c.sub)
            apptTypes.value.forEach { t ->
                Action(t.name) { run { chooseApptTypeAndReload(ctx, t, clinikoOn, apptType, clinikoRefreshAt, clinikoStatus, busy) } }
            }
            Action("Choose an appointment type") {
                run { clinikoRefresh(ctx, apptTypes, clinikoOn, apptType, clinikoRefreshAt, clinikoStatus, busy) }
            }
            Action("Refresh Cliniko") { run { refreshSlotsAndReload(ctx, clinikoOn, apptType, clinikoRefreshAt, clinikoStatus, busy) } }
            Action("Disconnect") { ClinikoAccount.disconnect(ctx); reloadAll() }
        }
        Footer(clinikoRefreshAt.value.takeIf { clinikoOn.value }, clinikoStatus.value)

        Text("Zoho Bookings", color = c.ink)
        if (!zohoOn.value) {
            // Connect Zoho is offered only when a Zoho client id is set; a blank id hides the
            // button entirely.
            if (OAuthConfig.zohoClientId().isNotBlank()) Action("Connect Zoho") { ZohoAccount.connect(ctx) }
        } else {
            Text(service.value?.let { "${it.name} · ${it.durationMinutes} min" } ?: "No service chosen", color = c.sub)
            services.value.forEach { svc ->
                Action(svc.name) { run { zohoChoose(ctx, svc, zohoOn, service, zohoRefreshAt, zohoStatus, busy) } }
            }
            Action("Choose a service") { run { zohoLoadServices(ctx, services, zohoOn, service, zohoRefreshAt, zohoStatus, busy) } }
            Action("Refresh Zoho") { run { zohoRefresh(ctx, zohoOn, service, zohoRefreshAt, zohoStatus, busy) } }
        }
        Footer(zohoRefreshAt.value.takeIf { zohoOn.value }, zohoStatus.value)
    }
}
