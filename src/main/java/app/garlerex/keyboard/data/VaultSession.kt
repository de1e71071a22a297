package app.garlerex.keyboard.data

import app.garlerex.keyboard.domain.SessionToken
import java.util.UUID

/**
 * Process-local vault session. [arm] starts a fresh session; [clear] drops it (force-lock).
 */
object VaultSession {
  /**
   * 60 × 60 × 1000 = 3,600,000 ms, which is one hour.
   */
  const val DEFAULT_TTL_MILLIS = 60L * 60L * 1000L

  /**
   * Volatile makes a token armed or cleared on one thread visible to readers on other threads.
   */
  @Volatile
  var token: SessionToken? = null
    private set

  /** Arm a fresh session starting at [nowMillis] lasting [ttlMillis], with a random nonce. */
  fun arm(nowMillis: Long = System.currentTimeMillis(), ttlMillis: Long = DEFAULT_TTL_MILLIS) {
    token = SessionToken(nowMillis, ttlMillis, UUID.randomUUID().toString())
  }

  /** Force-lock: drop the session. */
  fun clear() {
    token = null
  }
}
