package app.garlerex.keyboard.model

/**
 * App-agnostische Nutzlast:
 *
 *   Text  : { text }
 *   Link  : { mapsUrl } oder Koordinaten { lat, lng }, daraus abgeleitet
 *           "https://maps.google.com/?q=LAT,LNG"
 *   Datei : { filePath, mime, fileName, sizeBytes, blobBase64 }
 */
data class VaultPayload(
    val text: String? = null,
    val mapsUrl: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    // Datei
    val filePath: String? = null,
    val mime: String? = null,
    val fileName: String? = null,
    val sizeBytes: Long? = null,
    val blobBase64: String? = null,
) {
    /** Maps-Link; fehlt er, wird er aus den Koordinaten gebildet. */
    fun resolvedMapsUrl(): String? =
        mapsUrl ?: if (lat != null && lng != null) "https://maps.google.com/?q=$lat,$lng" else null
}
