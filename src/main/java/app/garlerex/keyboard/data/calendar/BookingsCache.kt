/*
 * Holds a snapshot of bookable slots with the business name and time zone, turns chosen subsets of
 * them into text through BookingEngine.text, and stores itself as JSON in SharedPreferences. Each
 * day filter converts instants into the stored zone, so a slot's day is judged by the business's
 * clock and not the device's. save writes toJson output under one key. load reads that key back
 * through fromJson, which skips malformed slots.
 */
package app.garlerex.keyboard.data.calendar

import android.content.Context
import app.garlerex.keyboard.domain.availability.AvailabilityConfig
import app.garlerex.keyboard.domain.availability.BookableSlot
import app.garlerex.keyboard.domain.availability.BookingEngine
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Cached bookable slots. Times are stored as UTC epoch seconds and converted to the
 * business zone only when deciding which day a slot falls on.
 */
data class BookingsCache(
    val updatedAt: Instant,
    val businessName: String,
    val slots: List<BookableSlot>,
    /** IANA zone the business runs in, used to decide which slots are "today". */
    val timeZoneId: String
) {
    /** Older than 6 hours. */
    val isStale: Boolean
        get() = Instant.now().epochSecond - updatedAt.epochSecond > 6 * 3600

    /**
     * This is recomputed on every access. An id that ZoneId.of rejects falls back to the device
     * zone, which silently moves every day boundary.
     */
    private val zone: ZoneId
        get() = runCatching { ZoneId.of(timeZoneId) }.getOrDefault(ZoneId.systemDefault())

    // Default settings, only the zone is set; used to format the slot text.
    private val config: AvailabilityConfig
        get() = AvailabilityConfig(
            timeZoneId = timeZoneId
        )

    /**
     * A slot is kept when its start falls on the same local date as now and has not passed yet. A
     * slot starting exactly at now stays, because the test is !isBefore.
     */
    fun todayText(now: Instant = Instant.now()): String {
        val day = now.atZone(zone).toLocalDate()
        return BookingEngine.text(
            slots.filter { it.start.atZone(zone).toLocalDate() == day && !it.start.isBefore(now) },
            rangeLabel = "today",
            config = config,
            now = now
        )
    }

    /**
     * Slots on the day [dayOffset] days from [now]; for today only those not yet started.
     */
    fun dayText(dayOffset: Int, now: Instant = Instant.now()): String {
        // Example: if now is 23:30 local on a Monday, dayOffset 1 gives Tuesday. The window is
        // then Tuesday 00:00 up to, but not including, Wednesday 00:00, in the business zone.
        val day = now.atZone(zone).toLocalDate().plusDays(dayOffset.toLong())
        // atStartOfDay with a zone handles days whose midnight falls in a DST gap. Adding one day
        // to the ZonedDateTime rather than 24 hours covers 23- and 25-hour days.
        val dayStart = day.atStartOfDay(zone)
        val dayEnd = dayStart.plusDays(1).toInstant()
        // Only offset 0 cuts off slots that have already started. Any other offset, including a
        // negative one, keeps the whole day from its start.
        val floor = if (dayOffset == 0) now else dayStart.toInstant()

        // Offsets other than 0 or 1 use the full English weekday name, for example "on Thursday".
        val label = when (dayOffset) {
            0 -> "today"
            1 -> "tomorrow"
            else -> "on ${day.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.US)}"
        }
        return BookingEngine.text(
            slots.filter { !it.start.isBefore(floor) && it.start.isBefore(dayEnd) },
            rangeLabel = label,
            config = config,
            now = now
        )
    }

    /**
     * There is no upper bound here, so every cached slot from now on is included, whatever week it
     * falls in.
     */
    fun thisWeekText(now: Instant = Instant.now()): String =
        BookingEngine.text(slots.filter { !it.start.isBefore(now) }, rangeLabel = "this week", config = config, now = now)

    // ---------- persistence ----------

    fun toJson(): JSONObject = JSONObject().apply {
        // Times are written as epoch seconds, so any sub-second part of an Instant is dropped.
        put("updatedAt", updatedAt.epochSecond)
        put("businessName", businessName)
        put("slots", JSONArray().also { array ->
            slots.forEach { slot ->
                array.put(JSONObject().apply {
                    put("start", slot.start.epochSecond)
                    put("end", slot.end.epochSecond)
                    // staff is left out when it is null, so fromJson's has check reads it back as
                    // null.
                    if (slot.staff != null) put("staff", slot.staff)
                })
            }
        })
        // The key differs from the property name, and fromJson reads this same key.
        put("timeZoneIdentifier", timeZoneId)
    }

    /**
     * apply commits asynchronously and replaces any earlier cache.
     */
    fun save(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, toJson().toString()).apply()
    }

    companion object {
        private const val PREFS = "relay.calendar"
        private const val KEY = "relay.bookings.cache"

        fun load(context: Context): BookingsCache? {
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
                ?: return null
            // This returns null both when nothing is stored and when parsing throws.
            return runCatching { fromJson(JSONObject(raw)) }.getOrNull()
        }

        fun clear(context: Context) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
        }

        @Throws(JSONException::class)
        fun fromJson(obj: JSONObject): BookingsCache {
            // A missing slots array yields an empty slot list rather than an error.
            val array = obj.optJSONArray("slots") ?: JSONArray()
            val slots = buildList {
                for (i in 0 until array.length()) {
                    // Entries that are not JSON objects are skipped.
                    val entry = array.optJSONObject(i) ?: continue
                    val start = entry.optLong("start", -1)
                    val end = entry.optLong("end", -1)
                    // -1 is the "absent" sentinel; a valid end must come after its start.
                    if (start < 0 || end <= start) continue
                    add(
                        BookableSlot(
                            start = Instant.ofEpochSecond(start),
                            end = Instant.ofEpochSecond(end),
                            staff = if (entry.has("staff")) entry.getString("staff") else null
                        )
                    )
                }
            }
            // A missing updatedAt becomes the current time, so such a cache reads as fresh. A
            // missing zone becomes the device's zone id.
            return BookingsCache(
                updatedAt = Instant.ofEpochSecond(obj.optLong("updatedAt", Instant.now().epochSecond)),
                businessName = obj.optString("businessName", ""),
                slots = slots,
                timeZoneId = obj.optString("timeZoneIdentifier", ZoneId.systemDefault().id)
            )
        }
    }
}
