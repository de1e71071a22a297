/*
 * Keeps the device's entitlement state in private preferences and answers whether a send or a new
 * item is allowed. hydrate copies the vault's trial start and pro end, converted to milliseconds,
 * and isPro compares the stored end with the current time. Sends are counted per week starting on
 * Monday. The stored week stamp is checked on each read, so a new week starts at zero without any
 * reset step, and registerSend writes the stamp and the new count together.
 */
package app.garlerex.keyboard.domain

import android.content.Context
import android.widget.Toast
import app.garlerex.keyboard.data.VaultEntitlement
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * What this device may do for free: a weekly cap on sends from the keyboard, and the trial's item
 * limit ([TrialGate]). A vault whose entitlement carries a future `proUntil` lifts both. The
 * entitlement only ever comes from the imported vault, through [hydrate].
 */
object DeviceEntitlements {
    /** Free sends per calendar week (Monday to Sunday). */
    const val FREE_WEEKLY_SENDS = 10

    enum class PaywallReason { Items, Sends }

    private const val PREFS = "relay.entitlements"
    private const val KEY_TRIAL_START = "trialStart"
    private const val KEY_PRO_UNTIL = "proUntil"
    private const val KEY_WEEK = "week"
    private const val KEY_SENDS = "sends"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Stores the entitlement of the imported vault (epoch seconds); a null one clears pro. */
    fun hydrate(context: Context, entitlement: VaultEntitlement?) {
        val edit = prefs(context).edit()
        // A later hydrate only ever writes the trial start and never clears it.
        entitlement?.trialStart?.let { edit.putLong(KEY_TRIAL_START, (it * 1000).toLong()) }
        val proUntil = entitlement?.proUntil
        // An absent pro end is removed, so importing a vault without one ends pro on this device.
        if (proUntil != null) edit.putLong(KEY_PRO_UNTIL, (proUntil * 1000).toLong()) else edit.remove(KEY_PRO_UNTIL)
        edit.apply()
        if (entitlement?.trialStart != null) TrialGate.start(context)
    }

    /**
     * The end must be strictly after now. With no stored value the default 0 never counts, and at
     * the exact end moment the device is already not pro.
     */
    fun isPro(context: Context, nowMillis: Long = System.currentTimeMillis()): Boolean =
        prefs(context).getLong(KEY_PRO_UNTIL, 0L) > nowMillis

    /**
     * A Sunday goes back six days to that week's Monday; a Monday stays as it is.
     */
    private fun weekStart(today: LocalDate): LocalDate = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

    /** Sends made this week; a count from an earlier week reads as 0. */
    fun sendsThisWeek(context: Context, today: LocalDate = LocalDate.now()): Int {
        val p = prefs(context)
        // The week is stored as the epoch day of its Monday.
        return if (p.getLong(KEY_WEEK, -1L) == weekStart(today).toEpochDay()) p.getInt(KEY_SENDS, 0) else 0
    }

    /**
     * With 9 sends this week one more is allowed; at 10 it is not.
     */
    fun canSend(context: Context): Boolean = isPro(context) || sendsThisWeek(context) < FREE_WEEKLY_SENDS

    fun registerSend(context: Context, today: LocalDate = LocalDate.now()) {
        // Sends made while pro are never counted.
        if (isPro(context)) return
        // In a new week sendsThisWeek reads 0, so the first send writes 1 under the new week's
        // stamp.
        prefs(context).edit()
            .putLong(KEY_WEEK, weekStart(today).toEpochDay())
            .putInt(KEY_SENDS, sendsThisWeek(context, today) + 1)
            .apply()
    }

    /** When the free sends come back, e.g. "on Monday 21 Dec". */
    fun sendsResetText(context: Context, today: LocalDate = LocalDate.now()): String {
        val next = weekStart(today).plusWeeks(1)
        // Day and month names follow the device locale.
        val day = next.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault())
        return "on $day ${next.dayOfMonth} ${next.month.getDisplayName(TextStyle.SHORT, Locale.getDefault())}"
    }

    fun weeklyCapMessage(resetText: String): String =
        "You have used this week's $FREE_WEEKLY_SENDS free sends. They come back $resetText, or go Pro for unlimited sends."

    /** Whether one more item may join a vault that holds [count] items. */
    fun canAddItem(context: Context, count: Int): Boolean = isPro(context) || !TrialGate.isPastGate(context, count + 1)

    /** The paywall is a plain notice: this build has no billing service to sell through. */
    fun showPaywall(context: Context, reason: PaywallReason) {
        val text = when (reason) {
            PaywallReason.Items -> "Your free trial holds up to ${TrialGate.ITEM_LIMIT} items. Go Pro to add more."
            PaywallReason.Sends -> weeklyCapMessage(sendsResetText(context))
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
}
