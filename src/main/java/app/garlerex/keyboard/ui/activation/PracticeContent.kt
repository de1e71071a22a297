package app.garlerex.keyboard.ui.activation

import android.graphics.Bitmap

/** Types de contenu affichables dans la conversation de pratique */
sealed class PracticeContent {
    /** Contenu texte */
    data class TextContent(val text: String) : PracticeContent()

    /** Contenu image */
    data class ImageContent(val bitmap: Bitmap) : PracticeContent()

    /** Document : nom + taille en octets */
    data class DocumentContent(val name: String, val sizeBytes: Int) : PracticeContent()

    /** Message système */
    data class SystemContent(val text: String) : PracticeContent()
}
