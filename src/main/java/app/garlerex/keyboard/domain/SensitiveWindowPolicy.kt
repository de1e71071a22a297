package app.garlerex.keyboard.domain

/**
 * The sensitive-item gate: whether an item is currently available given
 * whether it's sensitive, whether the gate is enabled at all, and when it
 * was last armed.
 */
object SensitiveWindowPolicy {
    /**
     * Non-sensitive items, and any item while the gate is disabled, are always
     * available. A sensitive item with the gate enabled is only available within
     * [ttlMillis] of [armedAtMillis].
     */
    fun isUnlocked(
        sensitive: Boolean,
        gateEnabled: Boolean,
        armedAtMillis: Long,
        nowMillis: Long,
        ttlMillis: Long,
    ): Boolean {
        if (!sensitive || !gateEnabled) return true
        // A non-positive arm time means the gate was never armed, so sensitive items stay locked.
        if (armedAtMillis <= 0L) return false
        // The comparison is strict: armed at 1000 with a 500 ms ttl is unlocked through 1499 and
        // locked at 1500.
        return nowMillis - armedAtMillis < ttlMillis
    }
}
