/*
 * Reads the bookings cache string from private shared preferences and turns it into
 * BookingsCacheData, dropping bad slot entries rather than failing the whole read.
 */
package app.garlerex.keyboard.ime

import android.content.Context
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tolerant reader for the `relay.bookings.cache` JSON blob of bookable slots.
 */
object BookingsCacheJson {

    const val PREFS_FILE = "relay.calendar"
    const val KEY = "relay.bookings.cache"

    /**
     * A missing key gives null, which parse treats as no cache.
     */
    fun read(context: Context): BookingsCacheData? {
        val raw = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            .getString(KEY, null)
        return parse(raw)
    }

    fun parse(json: String?): BookingsCacheData? {
        // Null, empty or whitespace-only input returns null without any JSON parsing.
        if (json.isNullOrBlank()) return null
        // Any exception, such as a root that is not a JSON object, is caught and yields null for
        // the whole result.
        return runCatching {
            val root = JSONObject(json)
            // A missing or non-array slots field gives an empty slot list.
            val slotsArr = root.optJSONArray("slots") ?: JSONArray()
            val slots = (0 until slotsArr.length()).mapNotNull { i ->
                val o = slotsArr.optJSONObject(i) ?: return@mapNotNull null
                // Entries that are not objects, or that lack start or end, are skipped; a staff
                // value that is absent or JSON null becomes null.
                if (!o.has("start") || !o.has("end")) return@mapNotNull null
                BookableSlot(
                    startEpochSec = o.optDouble("start"),
                    endEpochSec = o.optDouble("end"),
                    staff = if (o.has("staff") && !o.isNull("staff")) o.optString("staff") else null,
                )
            }
            // A missing updatedAt becomes 0.0 and a missing businessName becomes empty; a blank or
            // absent zone id falls back to the device zone id.
            BookingsCacheData(
                updatedAt = root.optDouble("updatedAt", 0.0),
                businessName = root.optString("businessName", ""),
                slots = slots,
                timeZoneIdentifier = root.optString("timeZoneIdentifier")
                    .takeIf { it.isNotBlank() } ?: ZoneId.systemDefault().id,
            )
        }.getOrNull()
    }
}
