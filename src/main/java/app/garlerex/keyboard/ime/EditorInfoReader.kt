package app.garlerex.keyboard.ime

import android.view.inputmethod.EditorInfo
import androidx.core.view.inputmethod.EditorInfoCompat
import app.garlerex.keyboard.domain.FieldContext

/**
 * Reads the framework [EditorInfo] into the app's [FieldContext].
 */
object EditorInfoReader {
    fun read(info: EditorInfo?, hasConnection: Boolean): FieldContext {
        // A null info yields an empty context and ignores hasConnection, always reporting no
        // connection.
        if (info == null) return FieldContext(inputType = 0, acceptedMimeTypes = emptyList(), editable = false)
        // Copied into a list so the context holds no framework array.
        val mimes = EditorInfoCompat.getContentMimeTypes(info)
            .toList()
        return FieldContext(
            inputType = info.inputType,
            acceptedMimeTypes = mimes,
            editable = hasConnection,
            // The app asked not to be learned against ("incognito").
            noPersonalizedLearning = (info.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0,
        )
    }
}
