/*
 * One bookable time range in epoch seconds, optionally tied to a staff string.
 */
package app.garlerex.keyboard.ime

data class BookableSlot(val startEpochSec: Double, val endEpochSec: Double, val staff: String? = null)
