/*
 * A busy time range, with start and end in epoch seconds.
 */
package app.garlerex.keyboard.ime

data class BusyInterval(val startEpochSec: Double, val endEpochSec: Double)
