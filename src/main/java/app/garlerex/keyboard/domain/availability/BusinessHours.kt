package app.garlerex.keyboard.domain.availability

/** Business hours as minutes-from-midnight windows per ISO weekday
 *  (1 = Monday .. 7 = Sunday). */
data class BusinessHours(val windows: Map<Int, List<IntRange>>) {
    companion object {
        /**
         * Monday to Friday, 540..1080 minutes being 9:00 to 18:00.
         */
        val standard = BusinessHours(windows = (1..5).associateWith { listOf(540..1080) })
    }
}
