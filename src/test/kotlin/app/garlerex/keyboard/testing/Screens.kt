/*
 * Acts through the Compose semantics tree. It finds the Compose root inside a window, settles
 * pending frames, flattens the unmerged semantics into one list in tree order, and matches nodes
 * by their visible text or description. Every read settles first, and every action settles again
 * after, so a test sees the screen the action produced.
 */
package app.garlerex.keyboard.testing

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.concurrent.TimeUnit

/** Reads and taps a Compose screen through its semantics tree, as the user sees it. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
object Screens {
    /**
     * Searches depth first and returns the first Compose root found, or null if the tree has none.
     */
    fun root(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) root(v.getChildAt(i))?.let { return it }
        return null
    }

    /** Lets Compose run its next frames: recomposition, then layout of lazy lists. */
    fun settle() {
        // Frames 16 ms apart, so an animation's clock moves and it ends, as on a device.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Three rounds of 100 ms, so work queued by one round's frames runs in the next.
        repeat(3) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
    }

    private fun nodes(v: View): List<SemanticsNode> {
        settle()
        val r = root(v) ?: error("no Compose root in the view tree")
        r.measureAndLayoutForTest()
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        // Uses the unmerged tree, so a button's text is its own node; parents come before their
        // children.
        return walk(r.semanticsOwner.unmergedRootSemanticsNode)
    }

    /**
     * One node can give several strings: each Text entry, its edited text and each content
     * description.
     */
    private fun textOf(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
            n.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every window's root view, the newest (a dialog, a menu) last. */
    @Suppress("UNCHECKED_CAST")
    fun windows(): List<View> {
        settle()
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val field = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(global) as List<View>).toList()
    }

    fun texts(v: View): List<String> = nodes(v).flatMap { textOf(it) }

    /** Taps the node showing [text], or its nearest clickable ancestor. */
    fun click(v: View, text: String) {
        // Matches a whole string exactly and takes the first such node in tree order.
        val node = nodes(v).firstOrNull { text in textOf(it) } ?: error("no \"$text\" in ${texts(v)}")
        var n: SemanticsNode? = node
        // Climbs to the nearest ancestor with a click action, since a label inside a button has
        // none itself.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.OnClick) ?: error("\"$text\" is not clickable")
        // A disabled control ignores the tap, as on a device.
        if (n.config.getOrNull(SemanticsProperties.Disabled) == null) action.action?.invoke()
        settle()
    }

    /** Types [text] into the [index]th text field of the screen. */
    fun type(v: View, index: Int, text: String) {
        // The index counts editable nodes in tree order; a missing one throws
        // IndexOutOfBoundsException.
        val node = nodes(v).filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        node.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(text))
        settle()
    }

    /** Flips the switch in the row labelled [label]: the switch nearest level with the label. */
    fun toggle(v: View, label: String) {
        val all = nodes(v)
        val text = all.firstOrNull { label in textOf(it) } ?: error("no \"$label\" in ${texts(v)}")
        val y = text.boundsInRoot.center.y
        val switch = all.filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .minBy { kotlin.math.abs(it.boundsInRoot.center.y - y) }
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }
}
