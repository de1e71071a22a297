/*
 * Creates VaultKeyboardService through a Robolectric controller and binds and starts input on a
 * real EditText. It then shows the input view in an overlay window so its Compose content runs.
 * Call close after each use.
 */
package app.garlerex.keyboard.testing

import android.os.Binder
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputBinding
import android.view.inputmethod.InputMethod
import android.widget.EditText
import app.garlerex.keyboard.VaultKeyboardService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/**
 * The keyboard as the system runs it: the service created by the host, its input view in a window,
 * and a real [EditText]'s input connection bound and started.
 */
class KeyboardHarness(inputType: Int = android.text.InputType.TYPE_CLASS_TEXT) {
    private val app = RuntimeEnvironment.getApplication()
    private val controller: ServiceController<VaultKeyboardService> = Robolectric.buildService(VaultKeyboardService::class.java).create()
    val service: VaultKeyboardService = controller.get()
    val field = EditText(app).apply { this.inputType = inputType }
    val view: View
    private val wm = app.getSystemService(WindowManager::class.java)!!

    init {
        val info = EditorInfo()
        // The connection is created first, so bindInput and startInput both get the same one.
        val ic = field.onCreateInputConnection(info)
        info.packageName = app.packageName
        val impl = service.onCreateInputMethodInterface() as InputMethod
        impl.bindInput(InputBinding(ic, Binder(), 0, 0))
        impl.startInput(ic, info)
        view = service.onCreateInputView()
        service.onStartInputView(info, false)
        // Attaching to a window lets the Compose content compose, and idling then runs its first
        // frame.
        wm.addView(view, WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY))
        ShadowLooper.idleMainLooper()
    }

    fun texts() = Screens.texts(view)
    fun tap(text: String) = Screens.click(view, text)

    /** Leaves no Recomposer running for later tests. */
    fun close() {
        // Removes the view before destroying the service, so the Compose content is detached
        // first.
        wm.removeView(view)
        controller.destroy()
        ShadowLooper.idleMainLooper()
    }
}
