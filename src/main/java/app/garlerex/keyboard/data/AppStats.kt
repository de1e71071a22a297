/*
 * Rolls per-item insert counts and the vault's items into one set of totals for display.
 */
package app.garlerex.keyboard.data

import android.content.Context
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind

/**
 * On-device rollup of what the keyboard saved the user, from the insert counts that
 * [UsageTracker] keeps and the vault's items. Nothing here leaves the device.
 */
data class AppStats(
    val charsSaved: Int,
    val minutesSaved: Int,
    val inserts: Int,
    val itemsSaved: Int,
    val documents: Int,
    val docsSent: Int,
) {
    companion object {
        /** A typist's pace, in characters a minute, to turn saved keystrokes into time. */
        const val CHARS_PER_MINUTE = 200

        fun compute(context: Context, items: List<VaultItem>): AppStats =
            compute(UsageTracker(context).counts(), items)

        fun compute(counts: Map<String, Int>, items: List<VaultItem>): AppStats {
            val byId = items.associateBy { it.id }
            var chars = 0
            var docsSent = 0
            // Counts are keyed by item id, and ids missing from the vault are skipped here.
            // Documents add their count to docsSent. Other items add count times the length of
            // their text, falling back to the maps link, so a 12-character text inserted 5 times
            // adds 60.
            counts.forEach { (id, n) ->
                val item = byId[id] ?: return@forEach
                if (item.kind == VaultKind.Image || item.kind == VaultKind.Pdf) docsSent += n
                else chars += n * (item.payload.text ?: item.payload.resolvedMapsUrl()).orEmpty().length
            }
            // minutesSaved uses integer division, so 60 saved characters give 0 minutes and 450
            // give 2. inserts still sums every count, including ids no longer in the vault.
            return AppStats(
                charsSaved = chars,
                minutesSaved = chars / CHARS_PER_MINUTE,
                inserts = counts.values.sum(),
                itemsSaved = items.size,
                documents = items.count { it.kind == VaultKind.Image || it.kind == VaultKind.Pdf },
                docsSent = docsSent,
            )
        }
    }
}
