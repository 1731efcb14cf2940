package com.telvovex.app.testing

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf

/**
 * Drives a dialog window that holds a text field. Under Robolectric's legacy graphics such a window
 * never settles (its text field asks for layout again on every pass), so [ComposeTestRule]'s
 * finders, which wait for Compose to be idle, spin until they time out. This reaches the dialog's
 * nodes through its semantics directly and lets a few frames pass after each action; once the
 * dialog is closed the rule's finders work again.
 */
class DialogDriver(private val compose: ComposeTestRule) {
    /** The merged semantics nodes of the topmost Compose window (the dialog). */
    private fun nodes(): List<SemanticsNode> {
        frames()
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        val root = views.asReversed().firstNotNullOf(::composeRoot)
        return root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    private fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    /** The node showing [text] (a label, a button's text, a field's content). */
    fun node(text: String): SemanticsNode = nodes().let { all ->
        all.singleOrNull { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
                node.config.getOrNull(SemanticsProperties.EditableText)?.text == text
        } ?: error("no node \"$text\" among " + all.map { it.config.getOrNull(SemanticsProperties.Text) })
    }

    fun isEnabled(text: String): Boolean = SemanticsProperties.Disabled !in node(text).config

    /** Types [value] into the field labelled [label], replacing what it holds. */
    fun type(label: String, value: String) {
        node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        frames()
    }

    fun click(text: String) {
        node(text).config[SemanticsActions.OnClick].action!!()
        frames()
    }

    /** Lets the main looper and a few frames run. */
    fun frames() = repeat(FRAMES) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.mainClock.advanceTimeByFrame()
    }

    private companion object {
        const val FRAMES = 5
    }
}
