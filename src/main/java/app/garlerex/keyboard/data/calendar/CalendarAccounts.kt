/*
 * Keeps the list of connected Google and Microsoft calendar accounts, the availability settings
 * and a status line in one private SharedPreferences file, and builds a saved busy-time snapshot
 * from them. Connecting goes through OAuthSignIn; finishConnect stores the refresh token and the
 * connection, then schedules the worker and calls refreshBusy. refreshBusy reads every connection
 * and, when enabled, the device calendars. It turns each refresh token into an access token,
 * queries each provider over a 28-day window and saves all intervals in an AvailabilityCache.
 * Disconnecting the last source clears that cache and cancels the periodic worker.
 */
package app.garlerex.keyboard.data.calendar

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import app.garlerex.keyboard.domain.availability.AvailabilityConfig
import app.garlerex.keyboard.domain.availability.AvailabilityEngine
import app.garlerex.keyboard.domain.availability.DayWindow
import app.garlerex.keyboard.domain.availability.TimeRange
import app.garlerex.keyboard.ui.OAuthConfig
import app.garlerex.keyboard.ui.OAuthSignIn
import app.garlerex.keyboard.ui.OAuthTokenStore
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Calendar availability from connected Google and Microsoft accounts and the device
 * calendars. Each account keeps its own OAuth refresh token in [OAuthTokenStore]; busy
 * intervals from all sources are merged into one [AvailabilityCache].
 *
 * Each provider's free/busy endpoint is used (Google freeBusy, Microsoft getSchedule),
 * one call per account. Periodic re-fetches run from [CalendarRefreshWorker].
 */
object CalendarAccounts {
    /**
     * Connections, the status line and the availability settings all share this one preferences
     * file, despite the different key prefixes.
     */
    private const val PREFS = "relay.calendar"
    private const val KEY_CONNECTIONS = "connections"
    private const val KEY_STATUS = "status"
    private const val KEY_BUFFER = "relay.avail.buffer"
    private const val KEY_DAYS = "relay.avail.days"
    private const val KEY_DEVICE_ENABLED = "relay.avail.device_enabled"

    /**
     * id is what disconnect matches on; tokenAccount is the key of this account's refresh token in
     * OAuthTokenStore. Any provider other than "google" is labelled and fetched as Microsoft.
     */
    data class Connection(
        val id: String = UUID.randomUUID().toString(),
        val provider: String, // "google" | "microsoft"
        val email: String,
        val tokenAccount: String,
    ) {
        val displayName: String
            get() = if (provider == "google") "Google Calendar" else "Microsoft Calendar"
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ── Persisted state ──────────────────────────────────────────────────

    fun connections(context: Context): List<Connection> {
        // A missing key means nothing was ever saved and gives an empty list.
        val raw = prefs(context).getString(KEY_CONNECTIONS, null) ?: return emptyList()
        // A single malformed entry or missing field throws and empties the whole list, so the next
        // saveConnections writes over every stored entry.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Connection(
                    id = o.getString("id"),
                    provider = o.getString("provider"),
                    email = o.getString("email"),
                    tokenAccount = o.getString("tokenAccount"),
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Rewrites the whole array each time, so callers must read the current list, change it and
     * pass the full result.
     */
    private fun saveConnections(context: Context, list: List<Connection>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("provider", it.provider)
                    .put("email", it.email)
                    .put("tokenAccount", it.tokenAccount)
            )
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // connections() call right after this already sees the new list.
        prefs(context).edit().putString(KEY_CONNECTIONS, arr.toString()).apply()
    }

    /**
     * Null until a refresh has saved a cache, and again after the cache is cleared.
     */
    fun lastRefresh(context: Context): Instant? = AvailabilityCache.load(context)?.updatedAt

    /** A user-visible status line, e.g. partial-failure notes or an error. */
    fun status(context: Context): String? = prefs(context).getString(KEY_STATUS, null)

    /**
     * Passing null removes the key, so status() then returns null rather than an empty string.
     */
    private fun setStatus(context: Context, value: String?) {
        prefs(context).edit().apply {
            if (value == null) remove(KEY_STATUS) else putString(KEY_STATUS, value)
        }.apply()
    }

    // ── Availability settings ────────────────────────────────────────────

    fun bufferMinutes(context: Context): Int = prefs(context).getInt(KEY_BUFFER, 15)

    /**
     * The value is stored unchecked and reaches the saved snapshot only on the next refreshBusy,
     * which copies it into the cache config.
     */
    fun setBufferMinutes(context: Context, minutes: Int) {
        prefs(context).edit().putInt(KEY_BUFFER, minutes).apply()
    }

    /** The per-weekday availability windows, exactly 7. */
    fun dayWindows(context: Context): List<DayWindow> {
        // A stored array that fails to parse falls through to the defaults below.
        val raw = prefs(context).getString(KEY_DAYS, null)
        if (raw != null) {
            parseDayWindows(raw)?.let { return it }
        }
        // Defaults are startMinutes 540 and endMinutes 1080 for every day, with the first five
        // entries enabled and the last two disabled.
        val weekday = DayWindow(true, 540, 1080)
        val weekend = DayWindow(false, 540, 1080)
        return listOf(weekday, weekday, weekday, weekday, weekday, weekend, weekend)
    }

    /** Parse a persisted per-day array, or null if absent or malformed (not exactly 7 entries). */
    private fun parseDayWindows(raw: String): List<DayWindow>? = runCatching {
        val arr = JSONArray(raw)
        // Inside the inline runCatching block this returns null from parseDayWindows itself, so a
        // saved list of 6 or 8 entries reads back as the defaults.
        if (arr.length() != 7) return null
        (0 until 7).map { i ->
            val o = arr.getJSONObject(i)
            // A missing or mistyped field throws, runCatching turns it into null, and dayWindows
            // falls back to the defaults.
            DayWindow(o.getBoolean("enabled"), o.getInt("startMinutes"), o.getInt("endMinutes"))
        }
    }.getOrNull()

    /**
     * Any list length is written, but dayWindows only accepts exactly 7 entries, so another length
     * reads back as the defaults.
     */
    fun setDayWindows(context: Context, days: List<DayWindow>) {
        val arr = JSONArray()
        days.forEach {
            arr.put(
                JSONObject()
                    .put("enabled", it.enabled)
                    .put("startMinutes", it.startMinutes)
                    .put("endMinutes", it.endMinutes)
            )
        }
        prefs(context).edit().putString(KEY_DAYS, arr.toString()).apply()
    }

    // ── Connect / disconnect ─────────────────────────────────────────────

    /** Starts an OAuth connect for [provider]; does nothing if the provider isn't configured. */
    fun connect(context: Context, provider: String) {
        // An unconfigured provider returns silently without setting a status.
        val flow = flowConfig(context, provider) ?: return
        OAuthSignIn.start(context, flow)
    }

    /**
     * state carries the provider name, and finishConnect reads the provider back from the result.
     * Google gets access_type=offline with prompt=consent, and Microsoft gets the offline_access
     * scope, so that a refresh token can be issued.
     */
    private fun flowConfig(context: Context, provider: String): OAuthSignIn.FlowConfig? =
        when (provider) {
            "google" -> if (!OAuthConfig.isGoogleConfigured()) null else OAuthSignIn.FlowConfig(
                purpose = "calendar",
                state = "google",
                clientId = OAuthConfig.googleClientId(context),
                authorizationUrl = "https://accounts.google.com/o/oauth2/v2/auth",
                tokenUrl = "https://oauth2.googleapis.com/token",
                redirectUri = OAuthConfig.googleRedirectUri(context),
                scopes = "openid email https://www.googleapis.com/auth/calendar.freebusy",
                extraParams = mapOf("prompt" to "consent", "access_type" to "offline"),
            )

            "microsoft" -> if (!OAuthConfig.isMicrosoftConfigured()) null else OAuthSignIn.FlowConfig(
                purpose = "calendar",
                state = "microsoft",
                clientId = OAuthConfig.microsoftClientId(),
                authorizationUrl = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
                tokenUrl = "https://login.microsoftonline.com/common/oauth2/v2.0/token",
                redirectUri = "app.garlerex.keyboard://oauth/callback",
                scopes = "openid email offline_access Calendars.Read",
                extraParams = mapOf("prompt" to "select_account"),
            )

            else -> null
        }

    /**
     * Stores a freshly-connected account (or replaces its token if the provider and email
     * match an existing connection) then re-fetches availability.
     */
    fun finishConnect(context: Context, result: OAuthSignIn.Result.Success) {
        // Without a refresh token nothing is stored, because later refreshes can't get access
        // tokens.
        val refresh = result.refreshToken ?: run {
            setStatus(context, "Couldn't finish connecting. Try again.")
            return
        }
        // Accounts whose result has no email share the "connected" placeholder, so a second one
        // matches the first and replaces its token.
        val email = result.email ?: "connected"
        // Reconnecting a known provider and email reuses the stored tokenAccount, so no duplicate
        // connection is added.
        val existing = connections(context).find { it.provider == result.provider && it.email == email }
        if (existing != null) {
            OAuthTokenStore.save(context, existing.tokenAccount, refresh)
        } else {
            // A random token key keeps two accounts of one provider from overwriting each other's
            // refresh token.
            val tokenAccount = "${result.provider}-refresh-${UUID.randomUUID()}"
            OAuthTokenStore.save(context, tokenAccount, refresh)
            // The token is saved before the connection that names it is persisted. The list is
            // re-read here, so it includes everything stored so far.
            saveConnections(
                context,
                connections(context) + Connection(provider = result.provider, email = email, tokenAccount = tokenAccount),
            )
        }
        // An earlier error is cleared first; refreshBusy then sets a new status if any source
        // fails.
        setStatus(context, null)
        CalendarRefreshWorker.schedulePeriodic(context)
        refreshBusy(context)
    }

    /** Removes one account; clears availability entirely when no source remains. */
    fun disconnect(context: Context, connection: Connection) {
        // The token is deleted even if the id is no longer in the stored list.
        OAuthTokenStore.delete(context, connection.tokenAccount)
        val remaining = connections(context).filterNot { it.id == connection.id }
        saveConnections(context, remaining)
        // The cache is kept while any source remains, whether another account or the device
        // calendars.
        if (remaining.isEmpty() && !deviceEnabled(context)) {
            AvailabilityCache.clear(context)
            CalendarRefreshWorker.cancel(context)
        } else {
            refreshBusy(context)
        }
    }

    // ── Device calendar (CalendarContract) ───────────────────────────────

    fun deviceEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_DEVICE_ENABLED, false)

    /**
     * Checked again on every device fetch, so permission granted or revoked later takes effect at
     * the next refresh.
     */
    fun hasCalendarPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Turns on device-calendar availability. The caller is responsible for obtaining
     * READ_CALENDAR first; without it the device source is reported as unreachable
     * until granted.
     */
    fun connectDevice(context: Context) {
        // The flag is set even without permission; refreshBusy then lists "Phone calendar" as
        // failed until access is granted.
        prefs(context).edit().putBoolean(KEY_DEVICE_ENABLED, true).apply()
        setStatus(context, null)
        CalendarRefreshWorker.schedulePeriodic(context)
        refreshBusy(context)
    }

    /**
     * This mirrors disconnect. Only the account list is checked here, because the device flag has
     * just been turned off.
     */
    fun disconnectDevice(context: Context) {
        prefs(context).edit().putBoolean(KEY_DEVICE_ENABLED, false).apply()
        if (connections(context).isEmpty()) {
            AvailabilityCache.clear(context)
            CalendarRefreshWorker.cancel(context)
        } else {
            refreshBusy(context)
        }
    }

    /** Distinct, sorted visible calendar account names (e.g. a Google account email), for display. */
    internal fun deviceAccountNames(context: Context): List<String> = sortedSetOf<String>().apply {
        // Query errors are swallowed, so a failure leaves the set empty and the label falls back
        // to plain "Phone calendar".
        runCatching {
            context.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                arrayOf(CalendarContract.Calendars.ACCOUNT_NAME),
                "${CalendarContract.Calendars.VISIBLE} = 1",
                null,
                null,
            )?.use { cur ->
                val idx = cur.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME)
                while (cur.moveToNext()) {
                    // A missing column gives null, which the blank check skips.
                    val name = if (idx >= 0) cur.getString(idx) else null
                    // The sorted set drops duplicates, so an account owning several visible
                    // calendars appears once, in alphabetical order.
                    if (!name.isNullOrBlank()) add(name)
                }
            }
        }
    }.toList()

    /**
     * The busy intervals from the device calendars within [range], via
     * [CalendarContract.Instances], which already expands recurring events. Returns null
     * when permission is missing or the query fails.
     *
     * Only events whose availability is Busy count; events marked Free or with any other
     * availability value, and events the user declined, are skipped.
     */
    private fun fetchDeviceBusy(context: Context, range: TimeRange): Pair<List<TimeRange>, List<String>>? {
        // Null here makes refreshBusy count the device source as failed, not as an empty calendar.
        if (!hasCalendarPermission(context)) return null
        return runCatching {
            // Instances takes the begin and end in epoch milliseconds as path segments and returns
            // each occurrence overlapping that span.
            val builder = CalendarContract.Instances.CONTENT_URI.buildUpon()
            ContentUris.appendId(builder, range.start.toEpochMilli())
            ContentUris.appendId(builder, range.end.toEpochMilli())
            val projection = arrayOf(
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.AVAILABILITY,
                CalendarContract.Instances.SELF_ATTENDEE_STATUS,
            )
            val out = mutableListOf<TimeRange>()
            context.contentResolver.query(builder.build(), projection, null, null, null)?.use { cur ->
                val iBegin = cur.getColumnIndex(CalendarContract.Instances.BEGIN)
                val iEnd = cur.getColumnIndex(CalendarContract.Instances.END)
                val iAllDay = cur.getColumnIndex(CalendarContract.Instances.ALL_DAY)
                val iAvail = cur.getColumnIndex(CalendarContract.Instances.AVAILABILITY)
                val iStatus = cur.getColumnIndex(CalendarContract.Instances.SELF_ATTENDEE_STATUS)
                // The net rule: an instance blocks time only if its availability is Busy and the
                // user has not declined it. A busy all-day event still blocks, while a free or
                // declined one does not.
                while (cur.moveToNext()) {
                    val busyValue = cur.getInt(iAvail) == CalendarContract.Instances.AVAILABILITY_BUSY
                    val allDay = iAllDay >= 0 && cur.getInt(iAllDay) != 0
                    val declined = iStatus >= 0 &&
                        cur.getInt(iStatus) == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED
                    val free = !busyValue
                    val blocks = !(free || declined || (allDay && !busyValue))
                    if (!blocks) continue
                    val start = Instant.ofEpochMilli(cur.getLong(iBegin))
                    val end = Instant.ofEpochMilli(cur.getLong(iEnd))
                    // Zero-length or inverted instances are dropped.
                    if (end.isAfter(start)) out.add(TimeRange(start, end))
                }
            }
            // Any exception in the query, including from the cursor reads, discards the device
            // result as a whole.
            out to deviceAccountNames(context)
        }.getOrNull()
    }

    // ── Aggregate refresh ────────────────────────────────────────────────

    /**
     * Re-fetches busy time for every connected source over a 28-day window starting at the
     * beginning of today. It never clears an existing cache unless it actually has a fresh
     * replacement (partial success keeps the good sources and reports the failed ones).
     */
    fun refreshBusy(context: Context) {
        val connections = connections(context)
        val deviceEnabled = deviceEnabled(context)
        // With no sources, nothing is fetched and the status and cache are left as they are.
        if (connections.isEmpty() && !deviceEnabled) return

        // The window starts at local midnight today. It adds 28 calendar days in the system zone,
        // so across a DST change it spans 671 or 673 hours instead of 672.
        val today = Instant.now().atZone(ZoneId.systemDefault()).toLocalDate()
        val start = today.atStartOfDay(ZoneId.systemDefault()).toInstant()
        val end = start.atZone(ZoneId.systemDefault()).plusDays(28).toInstant()
        val range = TimeRange(start, end)

        val intervals = mutableListOf<TimeRange>()
        val refreshed = mutableListOf<String>()
        val failed = mutableListOf<String>()
        // Accounts are fetched one after another on the calling thread, each with its own token
        // refresh and HTTP call.
        for (connection in connections) {
            val result = if (connection.provider == "google") {
                fetchGoogleBusy(context, range, connection)
            } else {
                fetchMicrosoftBusy(context, range, connection)
            }
            // An empty list still counts as a success; only null marks the source as failed.
            if (result != null) {
                intervals.addAll(result)
                refreshed.add("${connection.displayName} (${connection.email})")
            } else {
                failed.add("${connection.displayName} (${connection.email})")
            }
        }
        // Device calendars participate alongside the OAuth sources (if permission granted).
        if (deviceEnabled) {
            // Device busy time is added to the same interval list as the account results.
            val device = fetchDeviceBusy(context, range)
            if (device != null) {
                val (deviceBusy, accountNames) = device
                intervals.addAll(deviceBusy)
                // For example, accounts named a and b give "Phone calendar (a, b)".
                val label = if (accountNames.isEmpty()) "Phone calendar"
                else "Phone calendar (${accountNames.joinToString(", ")})"
                refreshed.add(label)
            } else {
                failed.add("Phone calendar")
            }
        }

        // If every source failed, the status names them joined with "or", for example "Couldn't
        // reach Google Calendar (x) or Phone calendar. Reconnect your calendar."
        if (refreshed.isEmpty()) {
            // Nothing fresh: keep the existing cache and say why.
            setStatus(
                context,
                "Couldn't reach ${failed.joinToString(" or ")}. Reconnect your calendar.",
            )
            return
        }

        // Busy intervals from all successful sources go to mergedBusy together. The stored
        // coverage is the full requested window, even when some sources failed.
        AvailabilityCache(
            updatedAt = Instant.now(),
            busy = AvailabilityEngine.mergedBusy(intervals),
            coverageFrom = range.start,
            coverageTo = range.end,
            config = AvailabilityConfig(
                bufferMinutes = bufferMinutes(context),
                // Carries the per-day availability windows into the snapshot.
                perDay = dayWindows(context),
            ),
            sources = refreshed,
        ).save(context)
        // A partial failure lists the missing sources with commas; if nothing failed, null clears
        // any earlier status.
        setStatus(
            context,
            failed.takeIf { it.isNotEmpty() }?.let { "${it.joinToString(", ")} didn't respond, showing the rest." },
        )
    }

    // ── Provider: Google ─────────────────────────────────────────────────

    private fun accessToken(context: Context, tokenUrl: String, clientId: String, tokenAccount: String): String? {
        // A null return here makes the provider fetch return null, and the connection is counted
        // as failed.
        val refresh = OAuthTokenStore.load(context, tokenAccount) ?: return null
        // Every fetch exchanges the stored refresh token for a new access token; access tokens are
        // never cached.
        val tokens = OAuthSignIn.refreshAccessToken(tokenUrl, clientId, null, refresh) ?: return null
        // Persist a rotated refresh token when one comes back.
        tokens.newRefreshToken?.let { OAuthTokenStore.save(context, tokenAccount, it) }
        return tokens.accessToken
    }

    /**
     * Queries only the account's "primary" calendar through Google's freeBusy endpoint.
     */
    private fun fetchGoogleBusy(context: Context, range: TimeRange, connection: Connection): List<TimeRange>? {
        val token = accessToken(
            context,
            "https://oauth2.googleapis.com/token",
            OAuthConfig.googleClientId(context),
            connection.tokenAccount,
        ) ?: return null
        // Instant.toString gives UTC ISO-8601 text ending in Z, the form Google's timeMin and
        // timeMax accept.
        val body = JSONObject()
            .put("timeMin", range.start.toString())
            .put("timeMax", range.end.toString())
            .put("items", JSONArray().put(JSONObject().put("id", "primary")))
        val json = OAuthSignIn.postJSON(
            "https://www.googleapis.com/calendar/v3/freeBusy",
            token,
            body.toString(),
        ) ?: return null
        // A reply without "calendars" counts as a failure, not as an empty schedule.
        val calendars = json.optJSONObject("calendars") ?: return null
        val out = mutableListOf<TimeRange>()
        val keys = calendars.keys()
        while (keys.hasNext()) {
            // Every calendar in the reply is read, though only "primary" was requested.
            val calendar = calendars.optJSONObject(keys.next()) ?: continue
            val busy = calendar.optJSONArray("busy") ?: JSONArray()
            for (i in 0 until busy.length()) {
                val slot = busy.getJSONObject(i)
                // Unparseable slots are skipped one by one instead of failing the whole account.
                val s = runCatching { Instant.parse(slot.getString("start")) }.getOrNull() ?: continue
                val e = runCatching { Instant.parse(slot.getString("end")) }.getOrNull() ?: continue
                if (e.isAfter(s)) out.add(TimeRange(s, e))
            }
        }
        // May be empty, and refreshBusy still treats that as a success.
        return out
    }

    // ── Provider: Microsoft ──────────────────────────────────────────────

    private fun fetchMicrosoftBusy(context: Context, range: TimeRange, connection: Connection): List<TimeRange>? {
        val token = accessToken(
            context,
            "https://login.microsoftonline.com/common/oauth2/v2.0/token",
            OAuthConfig.microsoftClientId(),
            connection.tokenAccount,
        ) ?: return null
        // Graph's getSchedule takes a wall-clock dateTime paired with a timeZone; send UTC
        // wall-clock times.
        val fmt = { t: Instant -> t.atZone(ZoneOffset.UTC).toLocalDateTime().toString() }
        // Requests the schedule of the account's own email address. availabilityViewInterval sets
        // the slot size, in minutes, of Graph's availabilityView string, which this code doesn't
        // read.
        val body = JSONObject()
            .put("schedules", JSONArray().put(connection.email))
            .put("startTime", JSONObject().put("dateTime", fmt(range.start)).put("timeZone", "UTC"))
            .put("endTime", JSONObject().put("dateTime", fmt(range.end)).put("timeZone", "UTC"))
            .put("availabilityViewInterval", 30)
        val json = OAuthSignIn.postJSON(
            "https://graph.microsoft.com/v1.0/me/calendar/getSchedule",
            token,
            body.toString(),
        ) ?: return null
        // A reply without a "value" array counts as a failure.
        val schedules = json.optJSONArray("value") ?: return null
        val out = mutableListOf<TimeRange>()
        for (s in 0 until schedules.length()) {
            val items = schedules.getJSONObject(s).optJSONArray("scheduleItems") ?: continue
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                // A missing status is treated as busy, and any status other than "free" blocks
                // time.
                val status = item.optString("status", "busy").lowercase()
                if (status == "free") continue
                // Items missing a start or end object are skipped.
                val startRaw = item.optJSONObject("start")?.optString("dateTime") ?: continue
                val endRaw = item.optJSONObject("end")?.optString("dateTime") ?: continue
                // Graph returns wall-clock datetimes in the requested timezone; we ask for UTC,
                // so read them as UTC.
                val start = parseGraphLocalDateTimeUtc(startRaw) ?: continue
                val end = parseGraphLocalDateTimeUtc(endRaw) ?: continue
                if (end.isAfter(start)) out.add(TimeRange(start, end))
            }
        }
        return out
    }

    private fun parseGraphLocalDateTimeUtc(raw: String): Instant? {
        // Keep only yyyy-MM-dd'T'HH:mm:ss, dropping any fractional seconds or zone suffix,
        // and read it as UTC.
        var s = raw.trim()
        // For example, "…T09:30:00.0000000" is cut to "…T09:30:00". Text shorter than 19
        // characters, such as a form without seconds, is parsed as it is.
        if (s.length >= 19) {
            s = s.substring(0, 19)
        }
        return runCatching {
            LocalDateTime.parse(s).atZone(ZoneOffset.UTC).toInstant()
        }.getOrNull()
    }
}
