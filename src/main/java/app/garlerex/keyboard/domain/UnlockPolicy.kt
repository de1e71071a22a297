package app.garlerex.keyboard.domain

/** Pure policy: is the session currently unlocked? */
object UnlockPolicy {
    /**
     * A null token, or one not valid at nowMillis, gives Locked.
     */
    fun state(token: SessionToken?, nowMillis: Long): UnlockState =
        if (token != null && token.isValidAt(nowMillis)) UnlockState.Unlocked else UnlockState.Locked
}
