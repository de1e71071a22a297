/*
 * Two-value lock state; UnlockPolicy yields Unlocked only for a currently valid token.
 */
package app.garlerex.keyboard.domain

enum class UnlockState { Unlocked, Locked }
