/*
 * Shared test helpers that start activities with the frame clock paused, move the main looper
 * forward in small steps, and reach the screen as a user would, through the Compose semantics
 * nodes of the window and any shown dialogs. Started controllers are recorded so AppTestBase can
 * close them after each test. Other helpers fake what the system hands the app: deep-link intents,
 * WebView requests and other installed apps.
 */
package xyz.dalrinix.app

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.webkit.WebResourceRequest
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
import androidx.core.content.FileProvider
import java.time.Duration
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import xyz.dalrinix.app.bridge.LegitBridge

// Helpers for the tests and the start: they reach the window the way a user and the web page do.

/**
 * Starts MainActivity with [intent]. Frames come only as the test's clock moves (settle): the
 * loading overlay's endless spinner would otherwise keep Robolectric's looper from ever idling.
 */
fun <T : Activity> start(activityClass: Class<T>, intent: Intent? = null): ActivityController<T> {
    ShadowChoreographer.setPaused(true)
    // Process-wide caches outlive Robolectric's Application of each test: AndroidViewModelFactory
    // keeps the first Application, FileProvider the first test's folders.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // setup() takes the activity through create, start and resume. Recording the controller lets
    // closeActivities end it later, and the settle lets the first frames run.
    return Robolectric.buildActivity(activityClass, intent).setup().also { started += it; settle() }
}

/**
 * Shared by every test in the process: start appends to it and closeActivities empties it.
 */
private val started = mutableListOf<ActivityController<*>>()

/**
 * Base of the tests that start activities. Each is closed after its test and the last frames run:
 * Compose's main-thread dispatcher is shared by all tests, and a frame it waits for when
 * Robolectric clears the looper would never come, so later tests would not recompose.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @After
    fun closeActivities() {
        started.forEach { it.close() }
        started.clear()
        settle()
    }
}

fun start(intent: Intent? = null) = start(MainActivity::class.java, intent)

fun launch(intent: Intent? = null): MainActivity = start(intent).get()

/** Runs the main looper's due tasks and Compose frames. */
fun settle(millis: Long = 50) {
    // The time is split into three idles so that tasks posted in one step can run in a later one.
    // For example, 50 ms gives three steps of 17 ms, and 500 ms gives three of 167 ms. The +1
    // keeps each step above zero for tiny values.
    repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 3 + 1)) }
}

/**
 * Depth-first walk that lists each view before its children, with children in index order.
 */
private fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

fun Activity.webViews(): List<WebView> = window.decorView.tree().filterIsInstance<WebView>()

fun ComponentActivity.legitViewModel(): LegitViewModel = ViewModelProvider(this)[LegitViewModel::class.java]

/** Compose nodes of the window and its dialogs, texts merged into the node that takes the click. */
private fun Activity.nodes(): List<SemanticsNode> {
    fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    // Only dialogs that are still showing count, so dismissed ones drop out of texts and clicks.
    val windows = listOf(window) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!! }
    return windows.flatMap { it.decorView.tree() }.filterIsInstance<ViewRootForTest>()
        .flatMap { it.semanticsOwner.rootSemanticsNode.all() }
}

private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()

fun Activity.texts(): List<String> = nodes().map { it.text() }.filter { it.isNotBlank() }

/** Clicks the node that shows [text], or the control just before it (a checkbox's label). */
fun Activity.click(text: String) {
    val all = nodes()
    // Nodes are in the preorder of all(). If no node contains the text, shown is -1, take(0) is
    // empty and last throws. For example, with a clickable checkbox at 4 and its label at 5, the
    // label has no OnClick, so the checkbox gets the click.
    val shown = all.indexOfFirst { it.text().contains(text) }
    val node = all.take(shown + 1).last { it.config.getOrNull(SemanticsActions.OnClick) != null }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    settle()
}

val app: Application get() = RuntimeEnvironment.getApplication()

fun MainActivity.state() = legitViewModel().state.value

/**
 * single() fails unless the window holds exactly one WebView.
 */
fun MainActivity.bridge() = shadowOf(webViews().single()).getJavascriptInterface("LegitBridge") as LegitBridge

fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

/** A main-frame (or sub-frame) request, as the WebView hands it to its client. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Installs another app with one activity that [filter] reaches (a game, a browser). */
fun installActivity(packageName: String, filter: IntentFilter) {
    // The activity class is the package name plus .Main, and adding it is skipped if that
    // component is already known.
    val component = ComponentName(packageName, "$packageName.Main")
    shadowOf(app.packageManager).addActivityIfNotPresent(component)
    shadowOf(app.packageManager).addIntentFilterForActivity(component, filter)
}

/**
 * MAIN with LAUNCHER is what getLaunchIntentForPackage looks for, so the installed game counts as
 * launchable.
 */
fun installGame(packageName: String) =
    installActivity(packageName, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
