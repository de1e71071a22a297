/*
 * Runs the chat demo screen. It must show its preset incoming message, add a typed message to the
 * thread when Send is tapped, and insert the clipboard's text when Paste is tapped.
 */
package app.garlerex.keyboard

import android.content.ClipData
import android.content.ClipboardManager
import app.garlerex.keyboard.testing.Screens
import app.garlerex.keyboard.ui.DemoChatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DemoChatTest {
    @Test
    fun theChatDemoShowsItsThreadAndTakesText() {
        val controller = Robolectric.buildActivity(DemoChatActivity::class.java).setup()
        val view = controller.get().window.decorView
        assertTrue("Could you send me your address and a copy of your ID?" in Screens.texts(view))
        Screens.type(view, 0, "1 High St, Leeds")
        Screens.click(view, "Send")
        // Exactly one view may show the sent text, so the message must be added once and the input
        // cleared.
        assertEquals(1, Screens.texts(view).count { it == "1 High St, Leeds" })
        controller.get().getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "LS1 4AP"))
        Screens.click(view, "Paste")
        assertTrue("LS1 4AP" in Screens.texts(view))
        controller.destroy()
    }
}
