@file:JvmName("SensitiveWindowPrefsKt")

package app.garlerex.keyboard.ui

/** Human label for a minute count: below 60 → "N min", 60 and up → "1 hr". */
fun sensitiveWindowLabel(minutes: Int): String =
    if (minutes >= 60) "1 hr" else "$minutes min"
