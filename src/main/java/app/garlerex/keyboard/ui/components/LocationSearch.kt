package app.garlerex.keyboard.ui.components

import android.content.Context
import android.location.Geocoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Tiny geocoding helper: given a query string (city name, postal code, address snippet, etc.)
 * resolve to lat/lng using Android's built-in [Geocoder]. Purely best-effort: if no geocoder
 * backend is available, nothing matches or the lookup fails, returns null.
 */
object LocationSearch {

    data class Result(val lat: Double, val lng: Double, val displayName: String?)

    /** Runs the lookup on Dispatchers.IO. */
    @Suppress("DEPRECATION")
    suspend fun find(context: Context, query: String): Result? = withContext(Dispatchers.IO) {
        /**
         * Only the top match is requested; a null or empty result list gives null.
         */
        if (!Geocoder.isPresent()) return@withContext null
        return@withContext try {
            val geocoder = Geocoder(context, Locale.getDefault())
            val results = geocoder.getFromLocationName(query, 1)
            val first = results?.firstOrNull() ?: return@withContext null
            // The label falls back from feature name to locality and may still be null.
            Result(first.latitude, first.longitude, first.featureName ?: first.locality)
        } catch (e: Throwable) {
            // Any exception from the backend, such as a network failure, becomes null rather than
            // propagating.
            null
        }
    }
}
