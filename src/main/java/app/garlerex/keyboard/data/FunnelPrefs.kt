/*
 * Records two one-way boolean milestones in a private SharedPreferences file. Each mark method
 * sets its flag only when it is still unset, and the matching query reads it back, defaulting to
 * false. Nothing here clears a flag once set.
 */
package app.garlerex.keyboard.data

import android.content.Context

/**
 * Simple funnel-event flags backed by SharedPreferences. These contain no PII — just boolean
 * milestones.
 */
object FunnelPrefs {

    const val PREFS = "relay.funnel"
    private const val KEY_FIRST_INSERT = "firstInsertFired"
    private const val KEY_AVAILABILITY_INSERT = "availabilityInsertFired"

    fun markFirstInsert(ctx: Context) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Checking first means repeat calls skip the write; apply() saves asynchronously.
        if (!p.getBoolean(KEY_FIRST_INSERT, false)) {
            p.edit().putBoolean(KEY_FIRST_INSERT, true).apply()
        }
    }

    fun firstInsertFired(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_FIRST_INSERT, false)

    fun markAvailabilityInsertFired(ctx: Context) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!p.getBoolean(KEY_AVAILABILITY_INSERT, false)) {
            p.edit().putBoolean(KEY_AVAILABILITY_INSERT, true).apply()
        }
    }

    fun availabilityInsertFired(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AVAILABILITY_INSERT, false)

    /**
     * Same effect as markAvailabilityInsertFired, since it writes the same key.
     */
    fun markAvailabilityInsert(ctx: Context) = markAvailabilityInsertFired(ctx)
}
