package app.garlerex.keyboard.domain

import java.util.Random

/**
 * Generates a short, speakable share code: two distinct words plus a two-digit
 * number, upper-cased.
 */
object ShareCode {
    private val WORDS = listOf(
        "sunny", "river", "tiger", "amber", "maple", "cobalt", "ember", "willow",
        "copper", "harbor", "cedar", "violet", "onyx", "coral", "frost", "ivory",
        "lunar", "mango", "nova", "opal", "pine", "raven", "sage", "slate",
    )

    /** e.g. "SUNNY-RIVER-42" */
    fun friendly(random: Random = Random()): String {
        val a = WORDS[random.nextInt(WORDS.size)]
        var b = WORDS[random.nextInt(WORDS.size)]
        // Rerolls until the second word differs from the first, so WORDS must hold at least two
        // distinct entries or this never ends.
        while (b == a) b = WORDS[random.nextInt(WORDS.size)]
        val n = random.nextInt(90) + 10 // 2-digit, avoids a leading zero
        return "$a-$b-$n".uppercase()
    }
}
