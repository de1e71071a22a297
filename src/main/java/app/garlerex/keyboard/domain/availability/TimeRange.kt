/*
 * Compares instants for overlap. A span from 10:00 to 10:30 lasts 1800 seconds and does not
 * overlap one that starts at 10:30.
 */
package app.garlerex.keyboard.domain.availability

import java.time.Instant

/** A span of time, start inclusive and end exclusive. */
data class TimeRange(val start: Instant, val end: Instant) {
    val durationSeconds: Long get() = end.epochSecond - start.epochSecond

    /** Whether the two spans share any moment; touching ends do not overlap. */
    fun overlaps(other: TimeRange): Boolean = start < other.end && other.start < end
}
