/*
 * Availability settings with a JSON round trip. toJson writes each field and fromJson reads each
 * key back with the constructor's own defaults, so a missing key gives the default value. The time
 * zone is kept as a string and resolved on demand through zoneId.
 */
package app.garlerex.keyboard.domain.availability

import java.time.ZoneId

import org.json.JSONArray
import org.json.JSONObject

data class AvailabilityConfig(
    val workStartMinutes: Int = 9 * 60,
    val workEndMinutes: Int = 18 * 60,
    val bufferMinutes: Int = 15,
    val minSlotMinutes: Int = 30,
    val includeWeekends: Boolean = false,
    val maxListedBlocks: Int = 6,
    val timeZoneId: String = ZoneId.systemDefault().id,
    /** Optional per-day windows; read from JSON only when exactly seven are present. */
    val perDay: List<DayWindow>? = null,
) {
    /**
     * Resolved on every access; an unknown or malformed id makes ZoneId.of throw, and the system
     * default zone is returned instead.
     */
    val zoneId: ZoneId get() = runCatching { ZoneId.of(timeZoneId) }.getOrDefault(ZoneId.systemDefault())

    fun toJson(): JSONObject = JSONObject().apply {
        put("workStartMinutes", workStartMinutes)
        put("workEndMinutes", workEndMinutes)
        put("bufferMinutes", bufferMinutes)
        put("minSlotMinutes", minSlotMinutes)
        put("includeWeekends", includeWeekends)
        put("maxListedBlocks", maxListedBlocks)
        // The key differs from the property name; fromJson reads this same key.
        put("timeZoneIdentifier", timeZoneId)
        // A null perDay omits the key entirely, which fromJson reads back as null.
        perDay?.let { days ->
            val arr = JSONArray()
            days.forEach { d ->
                arr.put(JSONObject().put("enabled", d.enabled).put("startMinutes", d.startMinutes).put("endMinutes", d.endMinutes))
            }
            put("perDay", arr)
        }
    }

    companion object {
        fun fromJson(o: JSONObject): AvailabilityConfig {
            val perDayArr = o.optJSONArray("perDay")
            // Any other length, such as a five-entry array, drops all per-day windows; a
            // non-object element makes getJSONObject throw JSONException.
            val perDay = if (perDayArr != null && perDayArr.length() == 7) {
                (0 until 7).map { i ->
                    val d = perDayArr.getJSONObject(i)
                    // Missing fields in an entry default to enabled, 9 * 60 to 18 * 60.
                    DayWindow(
                        enabled = d.optBoolean("enabled", true),
                        startMinutes = d.optInt("startMinutes", 9 * 60),
                        endMinutes = d.optInt("endMinutes", 18 * 60),
                    )
                }
            } else {
                null
            }
            // With every key missing, fromJson(JSONObject()) equals AvailabilityConfig(), since
            // each fallback matches its constructor default.
            return AvailabilityConfig(
                workStartMinutes = o.optInt("workStartMinutes", 9 * 60),
                workEndMinutes = o.optInt("workEndMinutes", 18 * 60),
                bufferMinutes = o.optInt("bufferMinutes", 15),
                minSlotMinutes = o.optInt("minSlotMinutes", 30),
                includeWeekends = o.optBoolean("includeWeekends", false),
                maxListedBlocks = o.optInt("maxListedBlocks", 6),
                timeZoneId = o.optString("timeZoneIdentifier", ZoneId.systemDefault().id),
                perDay = perDay,
            )
        }
    }
}
