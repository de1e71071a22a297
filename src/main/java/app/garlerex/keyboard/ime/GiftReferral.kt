package app.garlerex.keyboard.ime

import android.content.Context
import app.garlerex.keyboard.ui.AccountStore
import kotlin.random.Random

/**
 * The one place referral codes are minted. The code is stable: it is generated once and kept in
 * shared preferences.
 */
object GiftReferral {

    private const val PREFS = "relay_referral"
    private const val KEY_CODE = "code"

    // Uppercase letters and digits without look-alike characters, since the code may be typed.
    private const val CHARSET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    /** The user's stable referral code, minted once and kept. */
    fun code(context: Context): String {
        // MODE_PRIVATE keeps the stored code readable by this app only.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_CODE, null)?.let { return it }
        // Six picks from the 31-character set give 31^6, about 887 million possible codes.
        val fresh = (1..6).map { CHARSET.random(Random.Default) }.joinToString("")
        // apply() writes to disk in the background, but the in-memory prefs hold the value at
        // once, so the next code() call returns it instead of minting again.
        prefs.edit().putString(KEY_CODE, fresh).apply()
        return fresh
    }

    /** The canonical redemption URL for this user's code. */
    fun link(context: Context): String = GiftMessage.link(code(context))

    /** The invite text, naming the user as sender when a name is known. */
    fun inviteMessage(context: Context): String =
        GiftMessage.invite(code(context), AccountStore.name(context))

    /** The suggestion chip's text. Generic on purpose; see [GiftMessage]. */
    fun suggestionMessage(context: Context): String =
        GiftMessage.suggestion(code(context))

    /** The "Gifted by" line for this user's account. */
    fun giftedByLabel(context: Context): String =
        GiftMessage.giftedBy(AccountStore.name(context))
}
