package app.garlerex.keyboard.ime

/** One selectable day, labelled for the chip, with its offset in days. */
data class DayChip(val label: String, val dayOffset: Int)
