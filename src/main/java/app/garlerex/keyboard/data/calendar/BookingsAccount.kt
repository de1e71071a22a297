package app.garlerex.keyboard.data.calendar

import android.content.Context
import android.content.SharedPreferences
import app.garlerex.keyboard.domain.availability.BookingEngine
import app.garlerex.keyboard.domain.availability.BusinessHours
import app.garlerex.keyboard.domain.availability.TimeRange
import app.garlerex.keyboard.ui.OAuthConfig
import app.garlerex.keyboard.ui.OAuthSignIn
import app.garlerex.keyboard.ui.OAuthTokenStore
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Microsoft Bookings integration. The user connects their Microsoft account, we list the
 * Bookings "businesses", let them pick one, and compute free slots from its business hours and
 * the diary's appointments. The result is persisted via [BookingsCache].
 *
 * The refresh token is kept in [OAuthTokenStore].
 */
object BookingsAccount {
    private const val PREFS = "relay.bookings.ms"
    private const val KEY_EMAIL = "email"
    private const val KEY_BIZ_ID = "businessId"
    private const val KEY_BIZ_NAME = "businessName"
    private const val KEY_STATUS = "status"
    private const val KEY_GAP = "relay.bookings.gap"
    private const val TOKEN_ACCOUNT = "ms-bookings-refresh"

    data class Business(val id: String, val name: String)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun connectedEmail(context: Context): String? = prefs(context).getString(KEY_EMAIL, null)

    fun chosenBusiness(context: Context): Business? {
        /**
         * Both id and name must be stored, or no business counts as chosen.
         */
        val id = prefs(context).getString(KEY_BIZ_ID, null) ?: return null
        val name = prefs(context).getString(KEY_BIZ_NAME, null) ?: return null
        return Business(id, name)
    }

    fun lastRefresh(context: Context): Instant? = BookingsCache.load(context)?.updatedAt

    fun status(context: Context): String? = prefs(context).getString(KEY_STATUS, null)

    private fun setStatus(context: Context, message: String?) {
        prefs(context).edit().also {
            // A null message removes the key, so [status] then returns null.
            if (message == null) it.remove(KEY_STATUS) else it.putString(KEY_STATUS, message)
        }.apply()
    }

    /**
     * Configurable buffer, in minutes, after every booked appointment (defaults to none),
     * stored in the same prefs file as the account metadata.
     */
    fun gapMinutes(context: Context): Int = prefs(context).getInt(KEY_GAP, 0)

    fun setGapMinutes(context: Context, minutes: Int) {
        prefs(context).edit().putInt(KEY_GAP, minutes).apply()
    }

    /** Microsoft OAuth sign-in via [OAuthSignIn] with the app's custom-scheme redirect.
     *  Scopes: `Bookings.Read.All` reads the diary, `offline_access` keeps a refresh token. */
    fun connect(context: Context) {
        // Returns silently when Microsoft sign-in isn't configured. No status is set.
        if (!OAuthConfig.isMicrosoftConfigured()) return
        OAuthSignIn.start(
            context,
            OAuthSignIn.FlowConfig(
                "bookings",
                "microsoft",
                OAuthConfig.microsoftClientId(),
                "https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
                "https://login.microsoftonline.com/common/oauth2/v2.0/token",
                "app.garlerex.keyboard://oauth/callback",
                "openid email offline_access Bookings.Read.All",
                extraParams = mapOf("prompt" to "select_account"),
            ),
        )
    }

    /** Saves the refresh token and remembers the connected mailbox — the result of a
     *  successful [connect] sign-in — then loads the account's Bookings businesses. */
    fun finishConnect(context: Context, result: OAuthSignIn.Result.Success) {
        val refreshToken = result.refreshToken
        // Without a refresh token nothing is stored, because [accessToken] could never obtain a
        // token later.
        if (refreshToken == null) {
            setStatus(context, "Couldn't finish connecting. Try again.")
            return
        }
        OAuthTokenStore.save(context, TOKEN_ACCOUNT, refreshToken)
        // "connected" stands in when the sign-in returns no email, so [connectedEmail] is non-null
        // whenever a token was saved.
        prefs(context).edit().putString(KEY_EMAIL, result.email ?: "connected").apply()
        setStatus(context, null)
        // As soon as it's connected, fetch the user's Bookings businesses: one is used
        // automatically, several show a picker on the screen.
        loadBusinesses(context)
    }

    fun disconnect(context: Context) {
        OAuthTokenStore.delete(context, TOKEN_ACCOUNT)
        // The gap setting is left in place, so it survives a disconnect and reconnect.
        prefs(context).edit()
            .remove(KEY_EMAIL).remove(KEY_BIZ_ID).remove(KEY_BIZ_NAME).remove(KEY_STATUS).apply()
        BookingsCache.clear(context)
    }

    private fun accessToken(context: Context): String? {
        val refreshToken = OAuthTokenStore.load(context, TOKEN_ACCOUNT) ?: return null
        val result = OAuthSignIn.refreshAccessToken(
            tokenUrl = "https://login.microsoftonline.com/common/oauth2/v2.0/token",
            clientId = OAuthConfig.microsoftClientId(),
            clientSecret = null,
            refreshToken = refreshToken,
        ) ?: return null
        // When the token endpoint rotates the refresh token, the new one replaces the stored one.
        // Otherwise the old one is kept.
        result.newRefreshToken?.let { OAuthTokenStore.save(context, TOKEN_ACCOUNT, it) }
        return result.accessToken
    }

    private fun graphGet(token: String, path: String): JSONObject? =
        OAuthSignIn.getJSON("https://graph.microsoft.com/v1.0$path", "Bearer $token")

    // --- Business list & picker -----------------------------------------------------------

    /** Fetches the user's Bookings businesses, skipping entries without an id, and
     *  auto-selects and computes slots straight away when there is exactly one. With several,
     *  the user picks one, which is then applied through [choose]. */
    fun loadBusinesses(context: Context) {
        val token = accessToken(context) ?: return setStatus(context, "Reconnect Microsoft Bookings.")
        val value = graphGet(token, "/solutions/bookingBusinesses")?.optJSONArray("value")
            ?: return setStatus(context, "Couldn't list your Bookings businesses. Is Microsoft Bookings set up for this account?")
        val businesses = mutableListOf<Business>()
        for (i in 0 until value.length()) {
            val obj = value.getJSONObject(i)
            val id = obj.optString("id", null) ?: continue
            // A business without a display name is shown under its id.
            val name = obj.optString("displayName", id)
            businesses += Business(id, name)
        }
        if (businesses.isEmpty()) return setStatus(context, "No Bookings businesses on this account yet.")
        // With several businesses nothing is chosen here. Any business stored earlier stays until
        // [choose] replaces it.
        if (businesses.size == 1) choose(context, businesses[0]) else setStatus(context, null)
    }

    /** The user's Bookings businesses, for the picker shown on the screen. */
    fun fetchBusinesses(context: Context): List<Business> {
        val token = accessToken(context) ?: return emptyList()
        val value = graphGet(token, "/solutions/bookingBusinesses")?.optJSONArray("value") ?: return emptyList()
        val businesses = mutableListOf<Business>()
        for (i in 0 until value.length()) {
            val obj = value.getJSONObject(i)
            val id = obj.optString("id", null) ?: continue
            val name = obj.optString("displayName", id)
            businesses += Business(id, name)
        }
        return businesses
    }

    fun choose(context: Context, biz: Business) {
        prefs(context).edit().putString(KEY_BIZ_ID, biz.id).putString(KEY_BIZ_NAME, biz.name).apply()
        refreshSlots(context)
    }

    /** Pulls business hours + services + the next week's appointments, computes the free slots,
     *  and persists the snapshot. */
    fun refreshSlots(context: Context) {
        // With no business chosen this does nothing and leaves the status untouched.
        val biz = chosenBusiness(context) ?: return
        val token = accessToken(context) ?: return setStatus(context, "Reconnect Microsoft Bookings.")
        val business = graphGet(token, "/solutions/bookingBusinesses/${biz.id}")
            ?: return setStatus(context, "Couldn't read the business details.")
        // A missing `businessHours` array becomes empty, which falls back to the standard hours.
        val hours = parseBusinessHours(business.optJSONArray("businessHours") ?: JSONArray())
        // Slot length = the shortest of the business's offered services, if it is at least
        // 10 minutes; otherwise 30.
        val services = graphGet(token, "/solutions/bookingBusinesses/${biz.id}/services")
            ?.optJSONArray("value")
        // Example: services of PT15M and PT1H give 15-minute slots. A shortest of PT5M falls under
        // 10 and gives 30. A failed services fetch, or no parsable durations, also gives 30.
        val slotMinutes = services?.let {
            (0 until it.length())
                .mapNotNull { i -> parseIsoDurationMinutes(it.getJSONObject(i).optString("defaultDuration", null)) }
                .minOrNull()
        }?.takeIf { it >= 10 } ?: 30

        val zone = ZoneId.systemDefault()
        val now = Instant.now()
        // The end is taken seven calendar days ahead in the device zone, so across a
        // daylight-saving change the window can be 167 or 169 hours rather than always 168.
        val window = TimeRange(now, now.atZone(zone).plusDays(7).toInstant())
        val appointments = graphGet(token, "/solutions/bookingBusinesses/${biz.id}/calendarView?start=${window.start}&end=${window.end}")
            ?: return setStatus(context, "Couldn't read the appointment diary.")
        // A response without `value` means no busy times, not a failure.
        val apptJson = appointments.optJSONArray("value") ?: JSONArray()
        val busy = parseAppointments(apptJson)
        val gap = gapMinutes(context)
        val slots = BookingEngine.computeSlots(hours, busy, window, slotMinutes, gap, zoneId = zone)
        // The timestamp is taken after all the fetches, so it marks when the snapshot was saved.
        BookingsCache(updatedAt = Instant.now(), businessName = biz.name, slots = slots, timeZoneId = zone.id).save(context)
        setStatus(context, null)
    }

    // --- Graph response parsing (pure, unit-testable) -------------------------------------------

    /** Maps Graph's `businessHours` array — `[{day, timeSlots:[{startTime,endTime}]}]`, with
     *  `startTime`/`endTime` shaped like `"09:00:00.0000000"` — into [BusinessHours], using
     *  Monday=1..Sunday=7. Falls back to [BusinessHours.standard] when no usable hours are found. */
    internal fun parseBusinessHours(raw: JSONArray): BusinessHours {
        val dayNumber = mapOf(
            "monday" to 1, "tuesday" to 2, "wednesday" to 3, "thursday" to 4,
            "friday" to 5, "saturday" to 6, "sunday" to 7,
        )
        val out = mutableMapOf<Int, MutableList<IntRange>>()
        for (i in 0 until raw.length()) {
            val entry = raw.getJSONObject(i)
            // Day names match case-insensitively. Unknown or missing days are skipped.
            val day = dayNumber[entry.optString("day", "").lowercase()] ?: continue
            val slots = entry.optJSONArray("timeSlots") ?: continue
            for (j in 0 until slots.length()) {
                val slot = slots.getJSONObject(j)
                val start = minutesFromGraphTime(slot.optString("startTime", null)) ?: continue
                val end = minutesFromGraphTime(slot.optString("endTime", null)) ?: continue
                // The range includes both ends. Zero-length or reversed slots are dropped, and a
                // day with only such slots gets no entry.
                if (end > start) out.getOrPut(day) { mutableListOf() }.add(start..end)
            }
        }
        // If no entry yields a usable slot, including an empty or missing array, the standard
        // hours are used.
        return if (out.isEmpty()) BusinessHours.standard else BusinessHours(out)
    }

    /** `"09:00:00.0000000"` (seconds/fractional part ignored) → minutes since midnight. */
    internal fun minutesFromGraphTime(time: String?): Int? {
        val parts = time?.split(":") ?: return null
        if (parts.size < 2) return null
        // Example: "09:30:00.0000000" gives 9 * 60 + 30 = 570. Any seconds or fractional part is
        // never read.
        return (parts[0].toIntOrNull() ?: return null) * 60 + (parts[1].toIntOrNull() ?: return null)
    }

    /** Parses an ISO-8601 duration like `"PT30M"`/`"PT1H"`/`"PT1H30M"` into minutes. Returns
     *  null for anything it doesn't recognise (a null/blank value, a non-`PT...` duration, or one
     *  with no usable hour/minute part) so the caller can fall back to its own default. */
    internal fun parseIsoDurationMinutes(s: String?): Int? {
        if (s == null || !s.startsWith("PT")) return null
        var minutes = 0
        var number = StringBuilder()
        for (ch in s.substring(2)) {
            when {
                ch.isDigit() -> number.append(ch)
                // Example: "PT1H30M" gives 60 + 30 = 90. A missing number before H or M counts as
                // 0.
                ch == 'H' -> { minutes += (number.toString().toIntOrNull() ?: 0) * 60; number = StringBuilder() }
                ch == 'M' -> { minutes += number.toString().toIntOrNull() ?: 0; number = StringBuilder() }
                else -> number = StringBuilder()
            }
        }
        // Seconds-only values such as "PT45S" fall through the else branch and add nothing, so
        // they end up here as 0. A zero total returns null rather than 0.
        return minutes.takeIf { it > 0 }
    }

    /** Maps Graph's `calendarView` response (`[{startDateTime, endDateTime}]`) into busy
     *  [TimeRange]s. Graph returns wall-clock times with their own `timeZone`, so each one is
     *  converted to an absolute [Instant] using that zone rather than assumed to be UTC. */
    internal fun parseAppointments(raw: JSONArray): List<TimeRange> {
        val out = mutableListOf<TimeRange>()
        for (i in 0 until raw.length()) {
            val appt = raw.getJSONObject(i)
            val start = parseGraphDate(appt.optJSONObject("startDateTime")) ?: continue
            val end = parseGraphDate(appt.optJSONObject("endDateTime")) ?: continue
            // Appointments with zero or negative length never block a slot.
            if (end.isAfter(start)) out += TimeRange(start, end)
        }
        return out
    }

    /** `{dateTime: "2026-07-01T10:00:00.0000000", timeZone: "Europe/London"}` → an absolute
     *  [Instant], converting the wall-clock time through that zone rather than assuming UTC. */
    internal fun parseGraphDate(obj: JSONObject?): Instant? {
        if (obj == null) return null
        val raw = obj.optString("dateTime", null) ?: return null
        val tz = obj.optString("timeZone", "UTC").ifBlank { "UTC" }
        // A zone id that ZoneId can't resolve falls back to UTC, so the appointment is still
        // counted rather than dropped.
        val zone = runCatching { ZoneId.of(tz) }.getOrDefault(ZoneId.of("UTC"))
        // Keep only "yyyy-MM-ddTHH:mm:ss" — any fractional part of a second is irrelevant to a
        // slot boundary — so LocalDateTime.parse doesn't have to cope with it.
        val local = raw.trim().let { if (it.length >= 19) it.substring(0, 19) else it }
        // If the text isn't a plain local date-time, it gets a second try as an absolute instant,
        // such as a value ending in "Z".
        return runCatching { LocalDateTime.parse(local).atZone(zone).toInstant() }.getOrNull()
            ?: runCatching { Instant.parse(raw) }.getOrNull()
    }
}
