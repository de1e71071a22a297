/*
 * Connects a clinic account by API key, keeps its settings in private shared preferences and the
 * key in a token slot, and turns the chosen appointment type into a week of bookable slots saved
 * to BookingsCache. connect checks the key's suffix as the data-centre shard, uses /businesses to
 * confirm the key, stores the key, business and first practitioner, then calls loadTypes. Choosing
 * a type, either automatically when there is exactly one or through fetchTypes and choose, runs
 * refreshSlots. Every request goes through get, which reads the shard from preferences, so the
 * shard must be saved before the first call. disconnect removes the key, preferences and cache.
 */
package app.garlerex.keyboard.data.calendar

import android.content.Context
import android.util.Base64
import app.garlerex.keyboard.domain.availability.BookableSlot
import app.garlerex.keyboard.ui.OAuthSignIn
import app.garlerex.keyboard.ui.OAuthTokenStore
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/**
 * The user's connected Cliniko account. Cliniko authenticates with a per-user API key over HTTP
 * Basic rather than OAuth. The business and the first practitioner are picked on connect; the
 * appointment type is chosen afterwards.
 */
object ClinikoAccount {
    private const val PREFS = "relay.bookings.cliniko"
    private const val TOKEN_SLOT = "cliniko-api-key"
    private const val KEY_SHARD = "shard"
    private const val KEY_BUSINESS_ID = "businessId"
    private const val KEY_BUSINESS_NAME = "businessName"
    private const val KEY_PRACTITIONER_ID = "practitionerId"
    private const val KEY_TYPE_ID = "typeId"
    private const val KEY_TYPE_NAME = "typeName"
    private const val KEY_TYPE_DURATION = "typeDuration"
    private const val KEY_STATUS = "status"

    data class ApptType(val id: String, val name: String, val durationMinutes: Int)

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Only the stored key is checked, so this is true even if no practitioner or type was ever
     * saved.
     */
    fun connected(context: Context): Boolean =
        OAuthTokenStore.load(context, TOKEN_SLOT) != null

    fun chosenType(context: Context): ApptType? {
        val id = prefs(context).getString(KEY_TYPE_ID, null) ?: return null
        val name = prefs(context).getString(KEY_TYPE_NAME, null) ?: return null
        // A stored type with no saved duration falls back to 30 minutes.
        return ApptType(id, name, prefs(context).getInt(KEY_TYPE_DURATION, 30))
    }

    fun lastRefresh(context: Context): Instant? = BookingsCache.load(context)?.updatedAt

    fun status(context: Context): String? = prefs(context).getString(KEY_STATUS, null)

    private fun setStatus(context: Context, message: String?) {
        // Passing null removes the entry, so status returns null after a successful connect or
        // refresh.
        prefs(context).edit().apply { if (message == null) remove(KEY_STATUS) else putString(KEY_STATUS, message) }.apply()
    }

    /** Validate the pasted API key, work out which data centre it's for, auto-pick the business +
     *  first practitioner, then load the appointment types. The key on its own tells us the shard
     *  (the suffix after the last hyphen, e.g. "…-au5" → "au5"). */
    fun connect(context: Context, apiKeyRaw: String) {
        val apiKey = apiKeyRaw.trim()
        if (apiKey.isEmpty()) return
        // For "abc-au5" this gives "au5"; a key with no hyphen gives "" and is rejected by the
        // check below.
        val shard = apiKey.substringAfterLast('-', "")
        if (shard.isEmpty() || shard.length > 6 || !shard.first().isLetter()) {
            setStatus(context, "That doesn't look like a Cliniko API key (it should end in “-au5” or similar).")
            return
        }
        // Saved before the first request because get returns null when no shard is stored.
        prefs(context).edit().putString(KEY_SHARD, shard).apply()

        val businesses = get(context, "/businesses", apiKey)?.rows("businesses")
        val business = businesses?.firstOrNull()
        val businessId = business?.idOf()
        // A failed request, an empty list and a first business without an id all end here with the
        // same message; the shard is removed so it is not left behind for a key that was never
        // stored.
        if (business == null || businessId == null) {
            setStatus(context, "Cliniko didn't accept that key. Check it was copied whole (My Info → Manage API keys).")
            prefs(context).edit().remove(KEY_SHARD).apply()
            return
        }
        // The key is stored only after the business lookup succeeds, so connected stays false for
        // a rejected key.
        OAuthTokenStore.save(context, TOKEN_SLOT, apiKey)
        prefs(context).edit().putString(KEY_BUSINESS_ID, businessId)
            .putString(KEY_BUSINESS_NAME, business.optString("business_name", "Clinic")).apply()

        // First practitioner to read slots as.
        get(context, "/practitioners", apiKey)?.rows("practitioners")?.firstOrNull()?.idOf()?.let { pracId ->
            prefs(context).edit().putString(KEY_PRACTITIONER_ID, pracId).apply()
        }
        setStatus(context, null)
        loadTypes(context)
    }

    fun disconnect(context: Context) {
        OAuthTokenStore.delete(context, TOKEN_SLOT)
        prefs(context).edit().clear().apply()
        BookingsCache.clear(context)
    }

    /** Fetch the appointment types; report if there are none, auto-choose if there's only one. */
    fun loadTypes(context: Context) {
        val apiKey = OAuthTokenStore.load(context, TOKEN_SLOT) ?: return
        val response = get(context, "/appointment_types", apiKey) ?: run {
            setStatus(context, "Couldn't load appointment types."); return
        }
        val types = response.rows("appointment_types").mapNotNull { row ->
            val id = row.idOf() ?: return@mapNotNull null
            val name = row.optString("name", null) ?: return@mapNotNull null
            ApptType(id, name, row.optInt("duration_in_minutes", 30))
        }
        if (types.isEmpty()) setStatus(context, "No appointment types found. Add one in Cliniko first.")
        // With one type it is chosen, which also refreshes slots; with two or more nothing is
        // chosen and the caller is left to use fetchTypes and choose.
        types.singleOrNull()?.let { choose(context, it); return }
    }

    /** Fetch the appointment types without saving them anywhere; [choose] binds one.
     *  Empty on any failure. */
    fun fetchTypes(context: Context): List<ApptType> {
        val apiKey = OAuthTokenStore.load(context, TOKEN_SLOT) ?: return emptyList()
        val response = get(context, "/appointment_types", apiKey) ?: return emptyList()
        return response.rows("appointment_types").mapNotNull { row ->
            val id = row.idOf() ?: return@mapNotNull null
            val name = row.optString("name", null) ?: return@mapNotNull null
            ApptType(id, name, row.optInt("duration_in_minutes", 30))
        }
    }

    fun choose(context: Context, t: ApptType) {
        prefs(context).edit().putString(KEY_TYPE_ID, t.id).putString(KEY_TYPE_NAME, t.name)
            .putInt(KEY_TYPE_DURATION, t.durationMinutes).apply()
        // The type is written first because refreshSlots reads it back through chosenType.
        refreshSlots(context)
    }

    /** Read the chosen practitioner's available times for the next week and save them to the bookings cache. */
    fun refreshSlots(context: Context) {
        val apiKey = OAuthTokenStore.load(context, TOKEN_SLOT) ?: return
        val type = chosenType(context) ?: return
        val bizId = prefs(context).getString(KEY_BUSINESS_ID, null) ?: return
        val pracId = prefs(context).getString(KEY_PRACTITIONER_ID, null) ?: return

        val zone = ZoneId.systemDefault()
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US)
        val today = Instant.now().atZone(zone).toLocalDate()
        val from = fmt.format(today)
        // The range runs from today to seven days later in the device's zone, so a refresh on the
        // 10th asks for the 10th through the 17th.
        val to = fmt.format(today.plusDays(7))

        // Try the nested path first, then the flat one; the first with any rows wins.
        val candidates = listOf(
            "/businesses/$bizId/practitioners/$pracId/appointment_types/${type.id}/available_times?from=$from&to=$to",
            "/available_times?business_id=$bizId&practitioner_id=$pracId&appointment_type_id=${type.id}&from=$from&to=$to",
        )
        var starts: List<Instant> = emptyList()
        // A null response or an empty list moves on to the next path; if both fail, starts stays
        // empty and an empty cache is still saved below, replacing earlier slots.
        for (path in candidates) {
            val response = get(context, path, apiKey) ?: continue
            val rows = response.rows("available_times")
            if (rows.isNotEmpty()) {
                starts = rows.mapNotNull { row ->
                    val raw = row.optString("appointment_start", null) ?: row.optString("starts_at", null)
                    raw?.let { runCatching { Instant.parse(it) }.getOrNull() }
                }
                break
            }
        }

        val now = Instant.now()
        // Times already past are dropped, and each end is the start plus the type's duration, so a
        // 30-minute type adds 1800 seconds.
        val slots = starts.filter { !it.isBefore(now) }.sorted().map { start ->
            BookableSlot(start, start.plusSeconds(type.durationMinutes * 60L), null)
        }
        // The label falls back to "Clinic" when no business name is stored.
        BookingsCache(Instant.now(), "${prefs(context).getString(KEY_BUSINESS_NAME, "Clinic") ?: "Clinic"} (Cliniko)",
            slots, zone.id).save(context)
        setStatus(context, if (slots.isEmpty())
            "Connected, but no open slots came back. Check the appointment type has online bookings enabled and the practitioner has available times." else null)
    }

    private fun get(context: Context, path: String, apiKey: String): JSONObject? {
        val shard = prefs(context).getString(KEY_SHARD, null) ?: return null
        // The key is the Basic username with an empty password; NO_WRAP keeps the encoded value on
        // one header line.
        val basic = Base64.encodeToString("$apiKey:".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        return OAuthSignIn.getJSON(
            "https://api.$shard.cliniko.com/v1$path",
            "Basic $basic", mapOf("User-Agent" to "Relay (contact@mail.example)"),
        )
    }

    private fun JSONObject.rows(key: String): List<JSONObject> {
        val arr = optJSONArray(key) ?: return emptyList()
        // Entries that are not JSON objects are skipped instead of failing the whole list.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    /**
     * The id is turned into text whatever its JSON type, so a numeric id becomes its decimal
     * digits.
     */
    private fun JSONObject.idOf(): String? = if (has("id")) get("id").toString() else null
}
