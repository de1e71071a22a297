package app.garlerex.keyboard.ime

/**
 * Gift/referral strings. Free of Android imports: the functions take the referral code and the
 * sender's name as plain values. [GiftReferral] is the `Context` adapter over it.
 */
object GiftMessage {

    /** Base of the redemption page URL a friend lands on. */
    private const val LINK_BASE = "https://gift-redeem.example/r/"

    /** The code's canonical URL. */
    fun link(code: String): String = LINK_BASE + code

    // Falls back to "A friend" when no sender name is known.
    fun invite(code: String, senderName: String?): String {
        // A blank name, such as spaces only, counts as unknown, the same rule giftedBy uses.
        val from = if (senderName.isNullOrBlank()) "A friend" else "Your friend $senderName"
        // The link goes last and comes from link(), so invites and the suggestion chip point at
        // the same page.
        return "🎁 $from sent you a free month of Relay Pro. Scratch to claim yours: ${link(code)}"
    }

    /** The suggestion chip's copy — generic, it makes no claim about any sender. */
    fun suggestion(code: String): String =
        "🎁 Sent with Relay. Scratch a free month of Pro: ${link(code)}"

    /** "Gifted by" line, with a fallback for an unnamed sender. */
    fun giftedBy(senderName: String?): String =
        "Gifted by ${if (senderName.isNullOrBlank()) "a Relay user" else senderName}"
}
