/*
 * Holds a snapshot of busy calendar ranges, the rules for deriving free time, and the window the
 * sync covered, and turns them into scoped availability text by passing a time window and a scope
 * label to AvailabilityEngine.availabilityText. The today, day and week methods each compute
 * local-day boundaries in config.zoneId. dayTextIfCovered checks its window with covers() before
 * delegating to dayText. Persistence stores toJson output as one SharedPreferences string, and
 * load rebuilds it through fromJson.
 */
package app.garlerex.keyboard.data.calendar

import android.content.Context
import app.garlerex.keyboard.domain.availability.AvailabilityConfig
import app.garlerex.keyboard.domain.availability.AvailabilityEngine
import app.garlerex.keyboard.domain.availability.TimeRange
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cached busy ranges, plus the rules used to derive free blocks.
 *
 * `busy` holds the busy ranges. `coverage*` records which time window was synced,
 * persisted so the keyboard can tell whether a requested day was in coverage.
 * Without persisted coverage, the week containing `updatedAt` is assumed.
 */
data class AvailabilityCache(
    val updatedAt: Instant,
    val busy: List<TimeRange>,
    val config: AvailabilityConfig,
    val sources: List<String>,
    val coverageFrom: Instant? = null,
    val coverageTo: Instant? = null,
) {
    /** Stale once older than six hours. */
    val isStale: Boolean
        get() = (Instant.now().epochSecond - updatedAt.epochSecond) > 6 * 3600

    /** True when [range] falls entirely inside the synced coverage window. */
    fun covers(range: TimeRange): Boolean {
        val from = coverageFrom
        val to = coverageTo
        // Both bounds must be present; a cache with only one of them falls back to the derived
        // week.
        if (from != null && to != null) {
            // Bounds are inclusive: a range starting exactly at coverageFrom or ending exactly at
            // coverageTo still counts as covered.
            return !range.start.isBefore(from) && !range.end.isAfter(to)
        }
        // Legacy cache (no persisted coverage): Monday 00:00 of the update's week → +7 days.
        val tz = config.zoneId
        // dayOfWeek.value runs from Monday=1 to Sunday=7, so stepping back value-1 days lands on
        // Monday; an update on Thursday (4) steps back 3 days.
        val monday = updatedAt.atZone(tz).toLocalDate()
            .minusDays(updatedAt.atZone(tz).dayOfWeek.value - 1L).atStartOfDay(tz)
        val legacyTo = monday.plusDays(7L).toInstant()
        return !range.start.isBefore(monday.toInstant()) && !range.end.isAfter(legacyTo)
    }

    /** Availability for the remainder of today. */
    fun todayText(now: Instant = Instant.now()): String {
        val tz = config.zoneId
        val nowZ = now.atZone(tz)
        // Uses the start of the next local day rather than adding 24 hours, so days of 23 or 25
        // hours still end at midnight.
        val endOfDay = nowZ.toLocalDate().plusDays(1).atStartOfDay(tz).toInstant()
        return AvailabilityEngine.availabilityText(
            busy,
            TimeRange(now, endOfDay),
            "today",
            config,
        )
    }

    /**
     * Availability for the local day dayOffset days from now. Negative offsets reach past days and
     * take the dated label from the else branch.
     */
    fun dayText(dayOffset: Int, now: Instant = Instant.now()): String {
        val tz = config.zoneId
        val dayStart = now.atZone(tz).toLocalDate().plusDays(dayOffset.toLong()).atStartOfDay(tz)
        val dayEnd = dayStart.plusDays(1).toInstant()
        // Only today starts at now, so hours already elapsed are not reported; every other day
        // starts at local midnight.
        val start = if (dayOffset == 0) now else dayStart.toInstant()
        val scope = when {
            dayOffset == 0 -> "today"
            dayOffset == 1 -> "tomorrow"
            // Locale.US keeps day and month names in English whatever the device locale. Offset 3
            // on a Monday gives "on Thursday", and offset 9 from Monday 1 June gives "on Wednesday
            // 10 June".
            dayOffset in 2..6 -> "on ${dayStart.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.US)}"
            else -> "on ${dayStart.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.US)} " +
                "${dayStart.dayOfMonth} ${dayStart.month.getDisplayName(TextStyle.FULL, Locale.US)}"
        }
        return AvailabilityEngine.availabilityText(busy, TimeRange(start, dayEnd), scope, config)
    }

    /**
     * The day's text only if its whole local-day window was covered by the sync;
     * null when the request is outside the synced coverage.
     */
    fun dayTextIfCovered(dayOffset: Int, now: Instant = Instant.now()): String? {
        val tz = config.zoneId
        val dayStart = now.atZone(tz).toLocalDate().plusDays(dayOffset.toLong()).atStartOfDay(tz)
        val dayEnd = dayStart.plusDays(1).toInstant()
        // This window matches the one dayText builds, so coverage is tested on exactly the span
        // that would be reported.
        val start = if (dayOffset == 0) now else dayStart.toInstant()
        if (!covers(TimeRange(start, dayEnd))) return null
        return dayText(dayOffset, now)
    }

    /** Availability from now until the end of the current Monday-based week. */
    fun thisWeekText(now: Instant = Instant.now()): String {
        val tz = config.zoneId
        val nowZ = now.atZone(tz)
        val monday = nowZ.toLocalDate().minusDays(nowZ.dayOfWeek.value - 1L).atStartOfDay(tz)
        // weekEnd is the next Monday at 00:00, so on a Sunday only the rest of that day is
        // reported.
        val weekEnd = monday.plusDays(7).toInstant()
        return AvailabilityEngine.availabilityText(
            busy,
            TimeRange(now, weekEnd),
            "this week",
            config,
        )
    }

    fun toJson(): JSONObject = JSONObject().apply {
        // Instants are stored as epoch seconds, so any sub-second part is lost on a round trip.
        put("updatedAt", updatedAt.epochSecond)
        put("busy", JSONArray().apply {
            busy.forEach { r ->
                put(JSONArray().apply {
                    put(r.start.epochSecond)
                    put(r.end.epochSecond)
                })
            }
        })
        put("config", config.toJson())
        put("sources", JSONArray().apply { sources.forEach { put(it) } })
        // Coverage keys are written only when set, so the has() checks in fromJson restore them as
        // null.
        coverageFrom?.let { put("coverageFrom", it.epochSecond) }
        coverageTo?.let { put("coverageTo", it.epochSecond) }
    }

    fun save(context: Context) {
        // apply() updates the in-memory preferences immediately and writes to disk in the
        // background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, toJson().toString())
            .apply()
    }

    companion object {
        private const val PREFS = "relay.calendar"
        private const val KEY = "relay.availability.cache"

        fun load(context: Context): AvailabilityCache? {
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null) ?: return null
            // Any exception from parsing, such as malformed JSON or a non-numeric value, yields
            // null, so a corrupt entry looks the same as a missing one.
            return runCatching { fromJson(JSONObject(raw)) }.getOrNull()
        }

        fun clear(context: Context) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().remove(KEY).apply()
        }

        /**
         * Unlike load, this does not catch exceptions, so direct callers see parse errors.
         */
        fun fromJson(o: JSONObject): AvailabilityCache {
            val arr = o.optJSONArray("busy") ?: JSONArray()
            val busy = mutableListOf<TimeRange>()
            for (i in 0 until arr.length()) {
                val pair = arr.optJSONArray(i) ?: continue
                // Malformed entries are skipped rather than failing the load. A pair such as [100,
                // 100], whose end is not after its start, is also dropped.
                if (pair.length() != 2) continue
                val s = pair.getLong(0)
                val e = pair.getLong(1)
                if (e > s) busy += TimeRange(Instant.ofEpochSecond(s), Instant.ofEpochSecond(e))
            }
            val sources = o.optJSONArray("sources")
            val sourceList = buildList {
                if (sources != null) for (i in 0 until sources.length()) add(sources.getString(i))
            }
            // A missing updatedAt becomes the current time, so isStale reads false for such a
            // cache.
            return AvailabilityCache(
                updatedAt = Instant.ofEpochSecond(
                    o.optLong("updatedAt", Instant.now().epochSecond),
                ),
                busy = busy,
                config = AvailabilityConfig.fromJson(o.optJSONObject("config") ?: JSONObject()),
                sources = sourceList,
                coverageFrom = if (o.has("coverageFrom")) {
                    // getLong throws if the value is not numeric; through load that becomes null.
                    Instant.ofEpochSecond(o.getLong("coverageFrom"))
                } else null,
                coverageTo = if (o.has("coverageTo")) {
                    Instant.ofEpochSecond(o.getLong("coverageTo"))
                } else null,
            )
        }
    }
}
