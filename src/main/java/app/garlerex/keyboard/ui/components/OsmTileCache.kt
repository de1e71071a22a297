package app.garlerex.keyboard.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections

/**
 * Minimal OpenStreetMap static tile fetcher. Keeps a process-level bitmap cache keyed by tile,
 * including failed fetches (stored as null).
 */
internal object OsmTileCache {
  private val cache = Collections.synchronizedMap(mutableMapOf<String, Bitmap?>())
  private const val ZOOM = 16

  suspend fun fetch(lat: Double, lng: Double): Bitmap? = withContext(Dispatchers.IO) {
    val (x, y) = tileXY(lat, lng, ZOOM)
    val key = "$ZOOM/$x/$y"
    // Uses containsKey rather than a null check, so a cached failure returns null without
    // refetching.
    if (cache.containsKey(key)) return@withContext cache[key]
    val bmp = runCatching {
      val url = URL("https://tile.openstreetmap.org/$ZOOM/$x/$y.png")
      val conn = url.openConnection() as HttpURLConnection
      // The tile server expects a descriptive User-Agent.
      conn.setRequestProperty("User-Agent", "TileClient/1.0 (maps.example)")
      conn.connectTimeout = 6000
      conn.readTimeout = 6000
      conn.inputStream.use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
    cache[key] = bmp
    bmp
  }

  /** Web Mercator slippy-map tile math. */
  fun tileXY(lat: Double, lng: Double, z: Int): Pair<Int, Int> {
    val n = 1 shl z
    // At zoom 16, n = 65536 and lng 0 gives x = 32768; lng 180 would give n, so it is clamped to n
    // - 1.
    val x = (((lng + 180.0) / 360.0) * n).toInt().coerceIn(0, n - 1)
    val latRad = Math.toRadians(lat)
    // Latitude 0 gives y = 32768; near the poles y leaves the grid and is clamped.
    val y = ((1.0 - (Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI)) / 2.0 * n)
      .toInt().coerceIn(0, n - 1)
    return x to y
  }
}
