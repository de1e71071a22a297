package app.garlerex.keyboard.domain

/**
 * An in-memory, short-lived session token.
 */
data class SessionToken(
    val issuedAtMillis: Long,
    val ttlMillis: Long,
    val nonce: String,
) {
    fun isValidAt(nowMillis: Long): Boolean =
        nonce.isNotBlank() && nowMillis in issuedAtMillis until (issuedAtMillis + ttlMillis)

    companion object {
        /** Five minutes by default. */
        val DEFAULT_TTL_MILLIS = 5 * 60 * 1000L
    }
}
