/*
 * Loads the cached availability snapshot as a JSON string from private shared preferences and
 * turns it into an AvailabilityCacheData. read only fetches the string; parse does the work,
 * filling missing config fields with defaults and dropping busy entries it cannot pair. Parsing
 * runs inside runCatching, so any exception thrown along the way, such as a non-numeric busy value
 * or a perDay entry that is not an object, makes the whole result null rather than partly filled.
 */
package app.garlerex.keyboard.ime

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the availability cache stored under [KEY] in the `relay.calendar`
 * preferences. Returns null when the cache is missing, blank or malformed.
 */
internal object AvailabilityCacheJson {
    const val PREFS_FILE = "relay.calendar"
    const val KEY = "relay.availability.cache"

    fun read(context: Context): AvailabilityCacheData? {
        val json = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            .getString(KEY, null)
        return parse(json)
    }

    fun parse(json: String?): AvailabilityCacheData? {
        if (json.isNullOrBlank()) return null
        return runCatching {
            val root = JSONObject(json)
            val busyArr = root.optJSONArray("busy") ?: JSONArray()
            // An entry that is not an array, or has fewer than two values, is skipped, and values
            // past the second are ignored; for example [[1,2],[3],"x"] yields one interval.
            val busy = (0 until busyArr.length()).mapNotNull { i ->
                val pair = busyArr.optJSONArray(i) ?: return@mapNotNull null
                if (pair.length() < 2) return@mapNotNull null
                BusyInterval(pair.getDouble(0), pair.getDouble(1))
            }

            val cfg = root.optJSONObject("config") ?: JSONObject()
            // perDay is kept only with exactly seven entries; any other length gives null. A day
            // missing its fields is disabled, with start and end at 0.
            val perDay = cfg.optJSONArray("perDay")?.let { arr ->
                if (arr.length() == 7) List(7) { i ->
                    val d = arr.getJSONObject(i)
                    DayWindow(d.optBoolean("enabled", false), d.optInt("startMinutes", 0), d.optInt("endMinutes", 0))
                } else null
            }
            // These defaults match the AvailabilityConfig constructor, so 540 to 1080 minutes
            // means 9:00 to 18:00. A blank or absent zone id falls back to the system zone.
            val config = AvailabilityConfig(
                workStartMinutes = cfg.optInt("workStartMinutes", 9 * 60),
                workEndMinutes = cfg.optInt("workEndMinutes", 18 * 60),
                bufferMinutes = cfg.optInt("bufferMinutes", 15),
                minSlotMinutes = cfg.optInt("minSlotMinutes", 30),
                includeWeekends = cfg.optBoolean("includeWeekends", false),
                maxListedBlocks = cfg.optInt("maxListedBlocks", 6),
                timeZoneIdentifier = cfg.optString("timeZoneIdentifier")
                    .ifBlank { java.time.ZoneId.systemDefault().id },
                perDay = perDay,
            )

            val sourcesArr = root.optJSONArray("sources") ?: JSONArray()
            val sources = (0 until sourcesArr.length()).map { sourcesArr.optString(it) }

            // updatedAt defaults to 0.0. A coverage bound is null both when its key is absent and
            // when it holds an explicit JSON null.
            AvailabilityCacheData(
                updatedAt = root.optDouble("updatedAt", 0.0),
                busy = busy,
                config = config,
                sources = sources,
                coverageFrom = if (root.has("coverageFrom") && !root.isNull("coverageFrom"))
                    root.optDouble("coverageFrom") else null,
                coverageTo = if (root.has("coverageTo") && !root.isNull("coverageTo"))
                    root.optDouble("coverageTo") else null,
            )
        }.getOrNull()
    }
}
