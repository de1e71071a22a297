package app.garlerex.keyboard.domain.availability

import java.time.Instant

/**
 * A bookable slot: start and end instants and an optional staff name.
 */
data class BookableSlot(
    val start: Instant,
    val end: Instant,
    val staff: String? = null
)
