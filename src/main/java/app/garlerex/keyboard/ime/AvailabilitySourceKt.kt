@file:JvmName("AvailabilitySourceKt")

package app.garlerex.keyboard.ime

// A last sync older than this marks the data stale (seconds).
private const val STALE_SECONDS = 6.0 * 3600.0
