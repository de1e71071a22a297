package app.garlerex.keyboard.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

/** Opens the map chooser so the user can drop a location pin. */
fun dropPin(ctx: Context, mapPicker: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    // The picked location comes back through the launcher's result callback, not here.
    mapPicker.launch(Intent(ctx, MapsChooserActivity::class.java))
}
