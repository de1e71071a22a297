package app.garlerex.keyboard.domain.availability

/** A single day's window in minutes from midnight, with an on/off flag. */
data class DayWindow(val enabled: Boolean, val startMinutes: Int, val endMinutes: Int)
