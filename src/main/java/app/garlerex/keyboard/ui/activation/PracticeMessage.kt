package app.garlerex.keyboard.ui.activation

import java.util.UUID

/** Un message dans la conversation de pratique */
data class PracticeMessage(
    val id: String = UUID.randomUUID().toString(),
    val content: PracticeContent,
    val isMine: Boolean = true,
    val sentAt: Long = System.currentTimeMillis(),
)
