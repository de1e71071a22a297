/*
 * Keeps a connection to a Zoho Bookings account and turns one chosen service's open times into
 * cached slots. connect starts OAuth sign-in, and finishConnect stores the returned refresh token
 * and marks the account as connected. Every later API call first trades that refresh token for an
 * access token. State lives in private preferences: the connected email, the chosen service, and a
 * status message that each operation clears on success or sets on failure.
 */
package app.garlerex.keyboard.data.calendar

import android.content.Context
import android.content.SharedPreferences
import app.garlerex.keyboard.domain.availability.BookableSlot
import app.garlerex.keyboard.ui.OAuthConfig
import app.garlerex.keyboard.ui.OAuthSignIn
import app.garlerex.keyboard.ui.OAuthTokenStore
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Zoho Bookings, shaped like [BookingsAccount]: the user connects their Zoho account, picks one of
 * its services, and the service's open slots for the coming week land in [BookingsCache], which
 * the keyboard's openings key reads.
 */
object ZohoAccount {
    private const val PREFS = "relay.bookings.zoho"
    private const val KEY_EMAIL = "email"
    private const val KEY_SERVICE_ID = "serviceId"
    private const val KEY_SERVICE_NAME = "serviceName"
    private const val KEY_SERVICE_MINUTES = "serviceMinutes"
    private const val KEY_STATUS = "status"
    private const val TOKEN_ACCOUNT = "zoho-bookings-refresh"
    private const val AUTH_URL = "https://accounts.zoho.com/oauth/v2/auth"
    private const val TOKEN_URL = "https://accounts.zoho.com/oauth/v2/token"
    private const val API = "https://www.zohoapis.com/bookings/v1/json"

    /**
     * The duration falls back to 30 minutes wherever Zoho gives none that parses or none is
     * stored.
     */
    data class Service(val id: String, val name: String, val durationMinutes: Int)

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun connectedEmail(context: Context): String? = prefs(context).getString(KEY_EMAIL, null)

    fun chosenService(context: Context): Service? {
        val p = prefs(context)
        val id = p.getString(KEY_SERVICE_ID, null) ?: return null
        /**
         * Returns null unless both the id and the name are stored.
         */
        return Service(id, p.getString(KEY_SERVICE_NAME, null) ?: return null, p.getInt(KEY_SERVICE_MINUTES, 30))
    }

    fun lastRefresh(context: Context): Instant? = BookingsCache.load(context)?.updatedAt

    fun status(context: Context): String? = prefs(context).getString(KEY_STATUS, null)

    private fun setStatus(context: Context, message: String?) {
        // A null message removes the key, so status then reads null.
        prefs(context).edit().also { if (message == null) it.remove(KEY_STATUS) else it.putString(KEY_STATUS, message) }.apply()
    }

    /** Zoho OAuth sign-in; the redirect comes back as purpose "zoho-bookings". */
    fun connect(context: Context) {
        val clientId = OAuthConfig.zohoClientId()
        // Without a configured client id the call does nothing and sets no status.
        if (clientId.isBlank()) return
        // The flow asks for offline access and forces the consent prompt so that the result can
        // carry a refresh token, which finishConnect requires.
        OAuthSignIn.start(
            context,
            OAuthSignIn.FlowConfig(
                "zoho-bookings", "zoho", clientId, AUTH_URL, TOKEN_URL,
                "app.garlerex.keyboard://oauth/callback", "zohobookings.data.READ",
                extraParams = mapOf("access_type" to "offline", "prompt" to "consent"),
            ),
        )
    }

    fun finishConnect(context: Context, result: OAuthSignIn.Result.Success) {
        // Without a refresh token nothing is stored, and the status tells the user to try again.
        val refreshToken = result.refreshToken ?: return setStatus(context, "Couldn't finish connecting. Try again.")
        OAuthTokenStore.save(context, TOKEN_ACCOUNT, refreshToken)
        // When no email came back, "connected" is stored so that connectedEmail still reads
        // non-null.
        prefs(context).edit().putString(KEY_EMAIL, result.email ?: "connected").apply()
        setStatus(context, null)
    }

    private fun accessToken(context: Context): String? {
        val refresh = OAuthTokenStore.load(context, TOKEN_ACCOUNT) ?: return null
        // Each call exchanges the refresh token. If a new refresh token comes back, it replaces
        // the stored one so the next exchange uses it.
        val tokens = OAuthSignIn.refreshAccessToken(TOKEN_URL, OAuthConfig.zohoClientId(), null, refresh) ?: return null
        tokens.newRefreshToken?.let { OAuthTokenStore.save(context, TOKEN_ACCOUNT, it) }
        return tokens.accessToken
    }

    /** The account's bookable services; an empty list with a status when Zoho can't be reached. */
    fun fetchServices(context: Context): List<Service> {
        val token = accessToken(context) ?: run { setStatus(context, "Reconnect Zoho to load your services."); return emptyList() }
        val data = OAuthSignIn.getJSON("$API/services", "Zoho-oauthtoken $token")
            ?.optJSONObject("response")?.optJSONObject("returnvalue")?.optJSONArray("data")
            ?: run { setStatus(context, "Couldn't list your Zoho services."); return emptyList() }
        setStatus(context, null)
        return (0 until data.length()).mapNotNull { i ->
            val o = data.getJSONObject(i)
            val id = o.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Non-digits are stripped from the duration, so "45 mins" gives 45, and nothing left
            // gives 30. Entries without an id are dropped, and a missing name falls back to the
            // id.
            Service(id, o.optString("name", id), o.optString("duration").filter { it.isDigit() }.toIntOrNull() ?: 30)
        }
    }

    fun choose(context: Context, service: Service) {
        prefs(context).edit()
            .putString(KEY_SERVICE_ID, service.id).putString(KEY_SERVICE_NAME, service.name)
            .putInt(KEY_SERVICE_MINUTES, service.durationMinutes).apply()
        // The preferences edit comes first because refreshSlots reads the service back through
        // chosenService. apply updates the in-memory values at once.
        refreshSlots(context)
    }

    /** The chosen service's open slots for the next seven days, written to the openings cache. */
    fun refreshSlots(context: Context) {
        val service = chosenService(context) ?: return setStatus(context, "Choose a service first.")
        val token = accessToken(context) ?: return setStatus(context, "Reconnect Zoho to refresh your openings.")
        val zone = ZoneId.systemDefault()
        // The US locale keeps month abbreviations and the AM/PM text in English whatever the
        // device language.
        val dateFormat = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US)
        val timeFormat = DateTimeFormatter.ofPattern("hh:mm a", Locale.US)
        val slots = mutableListOf<BookableSlot>()
        val today = LocalDate.now(zone)
        // Makes one request per day, for today plus six more. If any day fails, the method returns
        // with a status and the cache keeps its previous contents.
        for (d in 0L until 7L) {
            val day = today.plusDays(d)
            val times = OAuthSignIn.getJSON(
                "$API/availableslots?service_id=${service.id}&selected_date=${day.format(dateFormat)}",
                "Zoho-oauthtoken $token",
            )?.optJSONObject("response")?.optJSONObject("returnvalue")?.optJSONArray("data")
                ?: return setStatus(context, "Couldn't read the openings for ${service.name}.")
            for (i in 0 until times.length()) {
                // Times are upper-cased so that "09:30 am" parses against the AM/PM pattern;
                // entries that still don't parse are skipped.
                val time = runCatching { LocalTime.parse(times.getString(i).uppercase(Locale.US), timeFormat) }.getOrNull() ?: continue
                val start = day.atTime(time).atZone(zone).toInstant()
                // Each slot lasts the service's duration: a 30-minute service starting at 09:30
                // ends 1800 seconds later.
                slots += BookableSlot(start, start.plusSeconds(service.durationMinutes * 60L))
            }
        }
        // The whole week replaces the cache in one write, stamped with the current time and the
        // device's zone id.
        BookingsCache(updatedAt = Instant.now(), businessName = service.name, slots = slots, timeZoneId = zone.id).save(context)
        setStatus(context, null)
    }
}
