package xyz.dalrinix.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.activity.ComponentActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

// Helpers for the tests and the start: they reach the window the way a user and the web page do.

/**
 * Starts MainActivity with [intent]. Frames come only as the test's clock moves (settle): the
 * loading overlay's endless spinner would otherwise keep Robolectric's looper from ever idling.
 */
fun <T : Activity> launch(activityClass: Class<T>, intent: Intent? = null): T {
    ShadowChoreographer.setPaused(true)
    return Robolectric.buildActivity(activityClass, intent).setup().get().also { settle() }
}

fun launch(intent: Intent? = null): MainActivity = launch(MainActivity::class.java, intent)

/** Runs the main looper's due tasks and Compose frames. */
fun settle(millis: Long = 50) {
    repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 3 + 1)) }
}

private fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

fun Activity.webViews(): List<WebView> = window.decorView.tree().filterIsInstance<WebView>()

fun ComponentActivity.legitViewModel(): LegitViewModel = ViewModelProvider(this)[LegitViewModel::class.java]

/** Compose nodes of the window, texts merged into the node that takes the click. */
private fun Activity.nodes(): List<SemanticsNode> {
    fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    return window.decorView.tree().filterIsInstance<ViewRootForTest>().flatMap { it.semanticsOwner.rootSemanticsNode.all() }
}

private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()

fun Activity.texts(): List<String> = nodes().map { it.text() }.filter { it.isNotBlank() }

/** Clicks the node that shows [text]; fails when there is none. */
fun Activity.click(text: String) {
    val node = nodes().first { it.text().contains(text) && it.config.getOrNull(SemanticsActions.OnClick) != null }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    settle()
}
