package app.garlerex.keyboard.ime

import android.view.inputmethod.EditorInfo
import androidx.core.view.inputmethod.EditorInfoCompat
import app.garlerex.keyboard.domain.FieldContext

/**
 * Reads the framework [EditorInfo] into the app's [FieldContext].
 */
object EditorInfoReader {
    fun read(info: EditorInfo?, hasInputConnection: Boolean): FieldContext {
        // A null info yields an empty context and ignores hasInputConnection, always reporting no
        // connection.
        if (info == null) return FieldContext(inputType = 0, contentMimeTypes = emptyList(), hasInputConnection = false)
        // Copied into a list so the context holds no framework array.
        val mimes = EditorInfoCompat.getContentMimeTypes(info)
            .toList()
        return FieldContext(
            inputType = info.inputType,
            contentMimeTypes = mimes,
            hasInputConnection = hasInputConnection,
            // The app asked not to be learned against ("incognito").
            incognito = (info.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0,
        )
    }
}
