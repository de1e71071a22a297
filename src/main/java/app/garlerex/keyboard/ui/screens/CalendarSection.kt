/*
 * Builds the Calendar card in settings: which calendars feed the keyboard's availability key, the
 * free buffer around meetings, the weekly hours and a manual refresh. Its state is a set of
 * remembered MutableState values seeded from CalendarAccounts. reload writes them all back from
 * the store after a connect, disconnect, refresh or resume. Reading the phone calendar needs the
 * READ_CALENDAR permission, so the button asks for it through an activity result launcher and
 * connects only once it is granted. Changes to the buffer and the hours are saved to
 * CalendarAccounts and applied to local state in the same click.
 */
package app.garlerex.keyboard.ui.screens

import android.Manifest
import android.app.TimePickerDialog
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import app.garlerex.keyboard.data.calendar.CalendarAccounts
import app.garlerex.keyboard.domain.availability.DayWindow
import app.garlerex.keyboard.ui.OAuthConfig
import app.garlerex.keyboard.ui.components.SectionLabel
import app.garlerex.keyboard.ui.components.SoftCard
import app.garlerex.keyboard.ui.theme.RelayTheme
import java.text.DateFormat
import java.time.DayOfWeek
import java.time.Instant
import java.time.format.TextStyle
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Reads the calendar section's state back from [CalendarAccounts]. */
internal fun reload(
    ctx: Context,
    connections: MutableState<List<CalendarAccounts.Connection>>,
    lastRefresh: MutableState<Instant?>,
    status: MutableState<String?>,
    deviceOn: MutableState<Boolean>,
    hasCalendarPermission: MutableState<Boolean>,
    deviceSourceLabel: MutableState<String>,
) {
    connections.value = CalendarAccounts.connections(ctx)
    lastRefresh.value = CalendarAccounts.lastRefresh(ctx)
    status.value = CalendarAccounts.status(ctx)
    deviceOn.value = CalendarAccounts.deviceEnabled(ctx)
    hasCalendarPermission.value = CalendarAccounts.hasCalendarPermission(ctx)
    // Device account names are joined with commas. No names gives an empty string, which ifBlank
    // turns into the Phone calendar fallback.
    deviceSourceLabel.value = CalendarAccounts.deviceAccountNames(ctx).joinToString(", ").ifBlank { "Phone calendar" }
}

/** Settings' calendar section: the sources of the keyboard's availability key, the buffer, and refresh. */
@Composable
internal fun CalendarSection() {
    val ctx = LocalContext.current
    val c = RelayTheme.colors
    val scope = rememberCoroutineScope()
    val connections = remember { mutableStateOf(CalendarAccounts.connections(ctx)) }
    val lastRefresh = remember { mutableStateOf(CalendarAccounts.lastRefresh(ctx)) }
    val status = remember { mutableStateOf(CalendarAccounts.status(ctx)) }
    val deviceOn = remember { mutableStateOf(CalendarAccounts.deviceEnabled(ctx)) }
    val permission = remember { mutableStateOf(CalendarAccounts.hasCalendarPermission(ctx)) }
    // Unlike the other states, this one starts at the fallback text rather than the stored names,
    // and shows the account names only after reload has run.
    val deviceLabel = remember { mutableStateOf("Phone calendar") }
    val buffer = remember { mutableStateOf(CalendarAccounts.bufferMinutes(ctx)) }
    val refreshing = remember { mutableStateOf(false) }
    val days = remember { mutableStateOf(CalendarAccounts.dayWindows(ctx)) }
    // setDay copies the list and replaces one day, so days receives a new, unequal list that
    // Compose treats as a change. It then saves the whole week. Index i is the day's position,
    // with 0 for Monday.
    val setDay = { i: Int, w: DayWindow ->
        days.value = days.value.toMutableList().also { it[i] = w }
        CalendarAccounts.setDayWindows(ctx, days.value)
    }
    // Times are minutes from midnight. For 570 the dialog opens at 9:30 in 24-hour mode, and
    // picking 17:45 hands 17 * 60 + 45 = 1065 to onPicked.
    val pickTime = { minutes: Int, onPicked: (Int) -> Unit ->
        TimePickerDialog(ctx, { _, h, m -> onPicked(h * 60 + m) }, minutes / 60, minutes % 60, true).show()
    }
    // refreshing is set before launching, so the Refresh now button is disabled while the device
    // connect runs. The connect helper receives the flag as well.
    val connectDevice = {
        refreshing.value = true
        scope.launch { connectDeviceAndReload(ctx, connections, lastRefresh, status, deviceOn, permission, deviceLabel, refreshing) }
    }
    // A connect finishes in the browser and the redirect: read the section again when the app comes back.
    OnResume { reload(ctx, connections, lastRefresh, status, deviceOn, permission, deviceLabel) }
    // When access is granted, the phone calendar is connected straight away. When it is denied,
    // the status line explains why nothing was added.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permission.value = granted
        if (granted) connectDevice() else status.value = "Without calendar access the phone calendar can't be read."
    }

    SectionLabel("Calendar")
    SoftCard(Modifier.fillMaxWidth()) {
        connections.value.forEach { conn ->
            Row {
                Text("${conn.displayName} · ${conn.email}", color = c.ink, modifier = Modifier.weight(1f))
                TextButton(onClick = {
                    scope.launch { disconnectConnectionAndReload(ctx, conn, connections, lastRefresh, status, deviceOn, permission, deviceLabel) }
                }) { Text("Disconnect", color = c.sub) }
            }
        }
        if (deviceOn.value) {
            Row {
                Text(deviceLabel.value, color = c.ink, modifier = Modifier.weight(1f))
                TextButton(onClick = {
                    scope.launch { disconnectAndReload(ctx, connections, lastRefresh, status, deviceOn, permission, deviceLabel) }
                }) { Text("Disconnect", color = c.sub) }
            }
        } else {
            // If permission is already held, the connect skips the system dialog. Otherwise the
            // launcher asks, and its callback above does the connect.
            TextButton(onClick = { if (permission.value) connectDevice() else ask.launch(Manifest.permission.READ_CALENDAR) }) {
                Text("Use this phone's calendar", color = c.accent)
            }
        }
        if (OAuthConfig.isGoogleConfigured()) TextButton(onClick = { CalendarAccounts.connect(ctx, "google") }) { Text("Connect Google Calendar", color = c.accent) }
        if (OAuthConfig.isMicrosoftConfigured()) TextButton(onClick = { CalendarAccounts.connect(ctx, "microsoft") }) { Text("Connect Microsoft Calendar", color = c.accent) }
        Text("Keep free around meetings", color = c.ink)
        Row {
            listOf(0, 15, 30).forEach { m ->
                TextButton(onClick = { CalendarAccounts.setBufferMinutes(ctx, m); buffer.value = m }) {
                    Text("$m min", color = if (m == buffer.value) c.accent else c.sub)
                }
            }
        }
        Text("Hours you are available", color = c.ink)
        days.value.forEachIndexed { i, w ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Row i is labelled with DayOfWeek.of(i + 1), so the list must run Monday to
                // Sunday with at most seven entries; an eighth entry would throw.
                Text(DayOfWeek.of(i + 1).getDisplayName(TextStyle.SHORT, Locale.ENGLISH), color = c.ink, modifier = Modifier.weight(1f))
                // The time buttons are disabled for a day that is switched off. Its stored times
                // are kept, so switching the day back on restores them.
                TextButton(enabled = w.enabled, onClick = { pickTime(w.startMinutes) { setDay(i, w.copy(startMinutes = it)) } }) {
                    Text(hhmm(w.startMinutes), color = c.sub)
                }
                TextButton(enabled = w.enabled, onClick = { pickTime(w.endMinutes) { setDay(i, w.copy(endMinutes = it)) } }) {
                    Text(hhmm(w.endMinutes), color = c.sub)
                }
                Switch(checked = w.enabled, onCheckedChange = { setDay(i, w.copy(enabled = it)) })
            }
        }
        TextButton(enabled = !refreshing.value, onClick = {
            refreshing.value = true
            scope.launch {
                // refreshBusy runs on the IO dispatcher so it does not block the main thread.
                // reload and the reset of refreshing then run back on the composition scope's
                // thread.
                withContext(Dispatchers.IO) { refreshBusy(ctx) }
                reload(ctx, connections, lastRefresh, status, deviceOn, permission, deviceLabel)
                refreshing.value = false
            }
        }) { Text(if (refreshing.value) "Refreshing…" else "Refresh now", color = c.accent) }
        lastRefresh.value?.let { Text(refreshedText(it), color = c.sub, fontSize = 12.sp) }
        status.value?.let { Text(it, color = c.sub, fontSize = 12.sp) }
    }
}

/** "Last refreshed" and the time in the phone's zone, in its locale's short style. */
internal fun refreshedText(at: Instant): String =
    "Last refreshed ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date.from(at))}"

/**
 * Pads both parts to two digits: 545 minutes gives 09:05, and 0 gives 00:00.
 */
private fun hhmm(minutes: Int) = "%02d:%02d".format(minutes / 60, minutes % 60)
