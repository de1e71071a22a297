package app.garlerex.keyboard.domain.availability

import java.time.Instant

/** A contiguous free block. [runsToDayEnd] marks blocks that reach the end
 *  of their day. */
data class FreeBlock(val start: Instant, val end: Instant, val runsToDayEnd: Boolean)
