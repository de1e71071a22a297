/*
 * Hosts a practice conversation where the keyboard can be tried without another app. The activity
 * draws edge to edge and shows DemoChat, which holds the message list in Compose state, starting
 * with one incoming request. Typed text goes through PracticeChat's composer. Content committed
 * into the embedded RichInput view is read from its URI and appended as an image or a document
 * message.
 */
package app.garlerex.keyboard.ui

import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.garlerex.keyboard.data.ClipboardCopy
import app.garlerex.keyboard.ui.activation.PracticeContent
import app.garlerex.keyboard.ui.activation.PracticeMessage
import app.garlerex.keyboard.ui.activation.PracticeThread
import app.garlerex.keyboard.ui.theme.RelayAppTheme
import app.garlerex.keyboard.ui.theme.RelayTheme

/** A practice chat to try the keyboard in: text goes in the composer, images and documents below. */
class DemoChatActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Because the content draws behind the system bars, DemoChat applies safeDrawingPadding.
        enableEdgeToEdge()
        setContent { RelayAppTheme { DemoChat() } }
    }
}

@Composable
private fun DemoChat() {
    val context = LocalContext.current
    var messages by remember {
        mutableStateOf(listOf(PracticeMessage(content = PracticeContent.TextContent("Could you send me your address and a copy of your ID?"), isMine = false)))
    }
    Column(
        Modifier.fillMaxSize().background(RelayTheme.colors.ground).safeDrawingPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A weight of 1 gives the thread all the height that the prompt and input below it don't
        // use.
        PracticeChat(messages, { messages = it }, Modifier.weight(1f))
        Text("Send a photo or document from the keyboard here:", color = RelayTheme.colors.sub)
        // The factory runs once, but the callback reads messages through the state delegate at
        // call time, so each append builds on the current list.
        AndroidView(
            modifier = Modifier.fillMaxWidth(),
            factory = { ctx ->
                RichInput(ctx) { uri, mime, name ->
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@RichInput
                    val bitmap = if (mime.startsWith("image/")) BitmapFactory.decodeByteArray(bytes, 0, bytes.size) else null
                    // A non-image, or an image the decoder rejects, becomes a document message
                    // with its name and byte size.
                    val content = bitmap?.let { PracticeContent.ImageContent(it) } ?: PracticeContent.DocumentContent(name, bytes.size)
                    messages = messages + PracticeMessage(content = content)
                }.apply { hint = "Tap, then choose a document on the keyboard" }
            },
        )
    }
}

/** [PracticeThread] with its composer: Send adds the draft to [messages], Paste adds the clipboard's text to the draft. */
@Composable
internal fun PracticeChat(messages: List<PracticeMessage>, onMessages: (List<PracticeMessage>) -> Unit, modifier: Modifier) {
    val context = LocalContext.current
    var draft by remember { mutableStateOf("") }
    // The draft lives only in this composable. Send ignores a blank draft but clears it anyway.
    // Paste appends the clipboard's text, so an empty clipboard changes nothing.
    PracticeThread(
        messages = messages,
        draft = draft,
        onDraftChange = { draft = it },
        onSend = {
            if (draft.isNotBlank()) onMessages(messages + PracticeMessage(content = PracticeContent.TextContent(draft)))
            draft = ""
        },
        onPaste = { draft += ClipboardCopy.text(context) },
        modifier = modifier,
    )
}
