package app.garlerex.keyboard.ime

/** A run of free time, as epoch seconds. */
data class FreeBlock(val startEpochSec: Double, val endEpochSec: Double, val runsToDayEnd: Boolean)
