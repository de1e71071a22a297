package app.garlerex.keyboard.data

/** Trial start and pro expiry times read from the session payload. */
data class VaultEntitlement(val trialStart: Double?, val proUntil: Double?)
