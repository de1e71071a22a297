// Stand-in for the servers this app talks to and that cannot be had here: the sign-in providers'
// authorization and token endpoints (Google, Apple, Microsoft, Zoho), the account service that
// ui/AccountStore posts to, Google's and Microsoft's free/busy endpoints, and the booking services
// (Microsoft Bookings, Cliniko, Zoho Bookings). It answers in-process under the app's own https
// URLs once [ProviderStandIn.install] has run; other hosts get no network. It works on what it is
// sent: codes, tokens and API keys it issued or was given are checked, busy blocks and free slots
// are computed from the run's events, bookings and business hours.
package standin

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.URLStreamHandler
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object ProviderStandIn {
    data class Person(val name: String, val email: String)
    data class Block(val start: Instant, val end: Instant)

    /** A business open [opens]..[closes] on [days], offering one service of [minutes]. */
    data class Business(
        val name: String, val opens: LocalTime, val closes: LocalTime, val minutes: Int,
        val days: Set<DayOfWeek> = DayOfWeek.values().toSet() - DayOfWeek.SATURDAY - DayOfWeek.SUNDAY,
    )

    /** Who signs in at the consent pages. */
    var person = Person("Sam Example", "sam@example.com")
    /** The signed-in person's calendar events, which free/busy answers from. */
    val events = mutableListOf<Block>()
    var business = Business("Example Studio", LocalTime.of(9, 0), LocalTime.of(17, 0), 30)
    /** Appointments already booked at [business]. */
    val bookings = mutableListOf<Block>()
    /** Cliniko API keys the Cliniko stand-in knows. */
    val clinikoKeys = mutableSetOf<String>()
    /** The account service answers only while this is true; otherwise it cannot be reached. */
    var accountServiceUp = true
    /** Accounts the account service holds, by email. */
    val accounts = mutableMapOf<String, JSONObject>()

    private class Grant(val issuer: String, val clientId: String, val redirectUri: String, val challenge: String)
    private val codes = mutableMapOf<String, Grant>()
    private val refreshTokens = mutableMapOf<String, Grant>()
    private val accessTokens = mutableMapOf<String, String>()

    private val tokenHosts = mapOf(
        "oauth2.googleapis.com" to "google", "appleid.apple.com" to "apple",
        "login.microsoftonline.com" to "microsoft", "accounts.zoho.com" to "zoho",
    )

    /** Routes the app's https requests here from now on and starts from an empty state. */
    fun install() {
        runCatching {
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Handler else null }
        }
        events.clear(); bookings.clear(); clinikoKeys.clear(); accounts.clear()
        codes.clear(); refreshTokens.clear(); accessTokens.clear()
        accountServiceUp = true
    }

    /**
     * The consent page: [authorizationUrl] is what the app opened in the browser. Returns the URL
     * the browser is sent back to, with a code bound to the client, redirect and PKCE challenge.
     */
    fun authorize(authorizationUrl: String): String {
        val uri = URI(authorizationUrl)
        val q = form(uri.rawQuery)
        val redirect = q["redirect_uri"] ?: error("no redirect_uri")
        val issuer = tokenHosts[uri.host.replace("accounts.google.com", "oauth2.googleapis.com")] ?: error("not a sign-in host: ${uri.host}")
        val clientId = q["client_id"].orEmpty()
        val sep = if ('?' in redirect) "&" else "?"
        val state = "state=" + enc(q["state"].orEmpty())
        // Only S256 PKCE with a non-blank client id gets a code, and any client id is accepted.
        // Google also accepts the plain method and rejects unregistered clients, so both cases
        // differ here.
        if (clientId.isBlank() || q["code_challenge_method"] != "S256") return "$redirect${sep}error=invalid_request&$state"
        val code = UUID.randomUUID().toString()
        codes[code] = Grant(issuer, clientId, redirect, q["code_challenge"].orEmpty())
        return "$redirect${sep}code=${enc(code)}&$state"
    }

    private object Handler : URLStreamHandler() {
        override fun openConnection(u: URL) = Exchange(u)
    }

    /**
     * Extends HttpURLConnection rather than HttpsURLConnection, which a real https URL gives.
     * getErrorStream stays null, so an error body can never be read, and response headers are
     * absent.
     */
    private class Exchange(url: URL) : HttpURLConnection(url) {
        private val sent = ByteArrayOutputStream()
        private var answer: Pair<Int, String>? = null
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
        override fun getOutputStream(): OutputStream = sent
        override fun getResponseCode(): Int = answer().first
        override fun getInputStream(): InputStream {
            val (code, body) = answer()
            if (code >= 400) throw IOException("HTTP $code from ${url.host}")
            return body.byteInputStream()
        }

        private fun answer(): Pair<Int, String> = answer ?: synchronized(ProviderStandIn) {
            handle(url, method, getRequestProperty("Authorization"), sent.toString(Charsets.UTF_8.name()))
        }.also { answer = it }
    }

    private fun handle(url: URL, method: String, auth: String?, body: String): Pair<Int, String> {
        val host = url.host
        val query = form(url.query)
        tokenHosts[host]?.let { issuer -> if (url.path.endsWith("/token")) return token(issuer, form(body)) }
        return when {
            host == "account-service.example" && url.path == "/api/account" -> {
                if (!accountServiceUp) throw IOException("account service unreachable")
                val account = JSONObject(body)
                if (method == "DELETE") accounts.remove(account.optString("email")) else accounts[account.getString("email")] = account
                200 to "{}"
            }
            host == "www.googleapis.com" && url.path == "/calendar/v3/freeBusy" -> bearer(auth, "google") {
                val req = JSONObject(body)
                val busy = JSONArray()
                busyIn(Instant.parse(req.getString("timeMin")), Instant.parse(req.getString("timeMax")))
                    .forEach { busy.put(JSONObject().put("start", it.start.toString()).put("end", it.end.toString())) }
                // Always answers for primary, whatever calendars the request lists in items,
                // unlike Google, which answers for each requested id.
                JSONObject().put("calendars", JSONObject().put("primary", JSONObject().put("busy", busy)))
            }
            host == "graph.microsoft.com" -> bearer(auth, "microsoft") { graph(url.path.removePrefix("/v1.0"), query, body) }
            host.matches(Regex("api\\.[a-z0-9]+\\.cliniko\\.com")) -> cliniko(url.path.removePrefix("/v1"), query, auth)
            host == "www.zohoapis.com" -> bearer(auth?.replace("Zoho-oauthtoken", "Bearer"), "zoho") { zoho(url.path, query) }
            else -> throw IOException("no network in this run: $host")
        }
    }

    private fun token(issuer: String, f: Map<String, String>): Pair<Int, String> {
        // client_secret is never read, though Apple's token endpoint requires one.
        val grant = when (f["grant_type"]) {
            "authorization_code" -> codes.remove(f["code"])?.takeIf {
                it.issuer == issuer && it.clientId == f["client_id"] && it.redirectUri == f["redirect_uri"] &&
                    b64(MessageDigest.getInstance("SHA-256").digest(f["code_verifier"].orEmpty().toByteArray())) == it.challenge
            }
            "refresh_token" -> refreshTokens[f["refresh_token"]]?.takeIf { it.issuer == issuer && it.clientId == f["client_id"] }
            else -> null
        } ?: return 400 to JSONObject().put("error", "invalid_grant").toString()
        val access = UUID.randomUUID().toString()
        accessTokens[access] = issuer
        // expires_in says an hour, but issued access tokens never expire here.
        val out = JSONObject().put("access_token", access).put("token_type", "Bearer").put("expires_in", 3600)
        if (f["grant_type"] == "authorization_code") {
            val refresh = UUID.randomUUID().toString()
            refreshTokens[refresh] = grant
            val claims = JSONObject().put("name", person.name).put("email", person.email).put("aud", grant.clientId)
            // The ID token is unsigned, with alg none and an empty signature part, unlike the
            // signed ID tokens real providers issue.
            out.put("refresh_token", refresh)
                .put("id_token", "${b64("{\"alg\":\"none\"}".toByteArray())}.${b64(claims.toString().toByteArray())}.")
        }
        return 200 to out.toString()
    }

    private fun bearer(auth: String?, issuer: String, answer: () -> JSONObject?): Pair<Int, String> {
        if (accessTokens[auth?.removePrefix("Bearer ")] != issuer) return 401 to "{\"error\":\"invalid_token\"}"
        return answer()?.let { 200 to it.toString() } ?: (404 to "{\"error\":\"not_found\"}")
    }

    /** Events overlapping from..to, merged where they touch. */
    private fun busyIn(from: Instant, to: Instant): List<Block> =
        events.filter { it.end > from && it.start < to }.sortedBy { it.start }.fold(mutableListOf()) { out, b ->
            val last = out.lastOrNull()
            if (last != null && b.start <= last.end) out[out.size - 1] = Block(last.start, maxOf(last.end, b.end)) else out += b
            out
        }

    private val bizId = "biz-1"
    private val utcWallClock = { t: Instant -> t.atOffset(ZoneOffset.UTC).toLocalDateTime().toString() }

    private fun graph(path: String, query: Map<String, String>, body: String): JSONObject? = when (path) {
        "/me/calendar/getSchedule" -> {
            val req = JSONObject(body)
            val from = LocalDateTime.parse(req.getJSONObject("startTime").getString("dateTime")).toInstant(ZoneOffset.UTC)
            val to = LocalDateTime.parse(req.getJSONObject("endTime").getString("dateTime")).toInstant(ZoneOffset.UTC)
            val items = JSONArray()
            busyIn(from, to).forEach {
                items.put(JSONObject().put("status", "busy")
                    .put("start", JSONObject().put("dateTime", utcWallClock(it.start)).put("timeZone", "UTC"))
                    .put("end", JSONObject().put("dateTime", utcWallClock(it.end)).put("timeZone", "UTC")))
            }
            // Returns one schedule entry whatever the request's schedules list holds, whereas
            // Graph returns one per requested schedule.
            JSONObject().put("value", JSONArray().put(JSONObject().put("scheduleItems", items)))
        }
        "/solutions/bookingBusinesses" ->
            JSONObject().put("value", JSONArray().put(JSONObject().put("id", bizId).put("displayName", business.name)))
        "/solutions/bookingBusinesses/$bizId" -> {
            val hours = JSONArray()
            business.days.forEach { day ->
                hours.put(JSONObject().put("day", day.name.lowercase()).put("timeSlots", JSONArray().put(
                    JSONObject().put("startTime", "${business.opens}:00.0000000").put("endTime", "${business.closes}:00.0000000"))))
            }
            JSONObject().put("id", bizId).put("displayName", business.name).put("businessHours", hours)
        }
        "/solutions/bookingBusinesses/$bizId/services" ->
            JSONObject().put("value", JSONArray().put(JSONObject().put("id", "svc-1").put("defaultDuration", "PT${business.minutes}M")))
        "/solutions/bookingBusinesses/$bizId/calendarView" -> {
            val from = Instant.parse(query.getValue("start"))
            val to = Instant.parse(query.getValue("end"))
            val value = JSONArray()
            bookings.filter { it.end > from && it.start < to }.forEach {
                value.put(JSONObject()
                    .put("startDateTime", JSONObject().put("dateTime", utcWallClock(it.start)).put("timeZone", "UTC"))
                    .put("endDateTime", JSONObject().put("dateTime", utcWallClock(it.end)).put("timeZone", "UTC")))
            }
            JSONObject().put("value", value)
        }
        else -> null
    }

    /** Starts of the free service slots at [business] on [day], in the device's zone, not yet past. */
    private fun freeStarts(day: LocalDate): List<Instant> {
        if (day.dayOfWeek !in business.days) return emptyList()
        val zone = ZoneId.systemDefault()
        val close = day.atTime(business.closes).atZone(zone).toInstant()
        val out = mutableListOf<Instant>()
        var start = day.atTime(business.opens).atZone(zone).toInstant()
        while (!start.plusSeconds(business.minutes * 60L).isAfter(close)) {
            val end = start.plusSeconds(business.minutes * 60L)
            if (start.isAfter(Instant.now()) && bookings.none { it.start < end && it.end > start }) out += start
            start = end
        }
        return out
    }

    private fun cliniko(path: String, query: Map<String, String>, auth: String?): Pair<Int, String> {
        val key = auth?.removePrefix("Basic ")?.let { String(Base64.getDecoder().decode(it)).substringBefore(':') }
        if (key !in clinikoKeys) return 401 to "{\"error\":\"unauthorized\"}"
        val out = when {
            path == "/businesses" -> JSONObject().put("businesses", JSONArray().put(JSONObject().put("id", 11).put("business_name", business.name)))
            path == "/practitioners" -> JSONObject().put("practitioners", JSONArray().put(JSONObject().put("id", 22)))
            path == "/appointment_types" -> JSONObject().put("appointment_types", JSONArray().put(
                JSONObject().put("id", 33).put("name", "Consultation").put("duration_in_minutes", business.minutes)))
            path == "/businesses/11/practitioners/22/appointment_types/33/available_times" -> {
                val rows = JSONArray()
                var day = LocalDate.parse(query.getValue("from"))
                while (!day.isAfter(LocalDate.parse(query.getValue("to")))) {
                    freeStarts(day).forEach { rows.put(JSONObject().put("appointment_start", it.toString())) }
                    day = day.plusDays(1)
                }
                JSONObject().put("available_times", rows)
            }
            else -> return 404 to "{}"
        }
        return 200 to out.toString()
    }

    private fun zoho(path: String, query: Map<String, String>): JSONObject? {
        val data = JSONArray()
        when (path) {
            "/bookings/v1/json/services" ->
                data.put(JSONObject().put("id", "zs-1").put("name", business.name).put("duration", "${business.minutes} mins"))
            "/bookings/v1/json/availableslots" -> {
                if (query["service_id"] != "zs-1") return null
                val day = LocalDate.parse(query.getValue("selected_date"), DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US))
                val fmt = DateTimeFormatter.ofPattern("hh:mm a", Locale.US)
                freeStarts(day).forEach { data.put(it.atZone(ZoneId.systemDefault()).toLocalTime().format(fmt)) }
            }
            else -> return null
        }
        return JSONObject().put("response", JSONObject().put("returnvalue", JSONObject().put("data", data)))
    }

    private fun form(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
